/*
 * Binds a list of LeShareUser entries to list rows, one row per user, and reuses inflated rows
 * through a ViewHolder kept in each row's tag. Each bind loads the avatar and fills the nickname,
 * score and badges. It then shows one of three things: a recommendation mark for top users, a
 * medal image for ranks 1 to 3, or plain rank text for other ranks.
 */
package com.tortano.handheldneighbor.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.bean.LeShareUser;
import com.tortano.handheldneighbor.ui.BaseActivity;
import com.tortano.handheldneighbor.utils.BitmapUtils;

import java.util.List;

import org.xutils.x;

/**
 * 乐享列表适配器
 */
public class LeShareListAdapter extends BaseAdapter {
    public BaseActivity activity;
    public List<LeShareUser> users;


    public LeShareListAdapter(Activity activity, List<LeShareUser> users) {
        // The cast requires the passed Activity to be a BaseActivity; any other Activity throws
        // ClassCastException when the adapter is built.
        this.activity = (BaseActivity) activity;
        this.users = users;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply positions, so an id does not follow its user when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A row is inflated and its holder stored in the tag only when no recycled view is
        // offered; a recycled row already carries its holder.
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_leshare, null);
            vh = new ViewHolder(convertView);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        LeShareUser user = users.get(position);

        // The avatar is loaded into the head icon through xUtils' image manager from user.head,
        // using the shared avatar options.
        x.image().bind(vh.headIcon, user.head, BitmapUtils.avatarOptions);

        vh.nickNameText.setText(user.nickname);

        vh.scoreText.setText("积分:" + user.score);
        vh.badgesText.setText("徽章:" + user.badges);

        // Rows are recycled, so the rank text is hidden on every bind. Only the default rank
        // branch below shows it again, and recommended rows keep it and the medal hidden.
        vh.rankText.setVisibility(View.GONE);

        // Calling equals on the literal means a null is_top does not throw and counts as not
        // recommended.
        if ("1".equals(user.is_top)) {
            vh.recommendIcon.setVisibility(View.VISIBLE);
            vh.rankIcon.setVisibility(View.GONE);
        } else {
            vh.recommendIcon.setVisibility(View.GONE);

            // Ranks 1, 2 and 3 get a medal image; any other rank, such as 5, hides the medal and
            // shows the rank text instead.
            switch (user.rank) {
                case 1:
                    vh.rankIcon.setImageResource(R.drawable.one);
                    vh.rankIcon.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    vh.rankIcon.setImageResource(R.drawable.two);
                    vh.rankIcon.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    vh.rankIcon.setImageResource(R.drawable.three);
                    vh.rankIcon.setVisibility(View.VISIBLE);
                    break;
                default:

                    vh.rankIcon.setVisibility(View.GONE);
                    vh.rankText.setVisibility(View.VISIBLE);
                    break;
            }
        }
        // The rank text is filled on every row, even where it stays hidden; rank 5 reads 第5名.
        vh.rankText.setText("第" + user.rank + "名");

        return convertView;
    }

    public static class ViewHolder {
        public View itemView;
        public ImageView rankIcon;
        public TextView rankText;
        public ImageView headIcon;
        public ImageView recommendIcon;
        public TextView nickNameText;
        public TextView scoreText;
        public TextView badgesText;
        public TextView recommendText;

        public ViewHolder(View view) {
            this.itemView = view;
            rankText = (TextView) this.itemView.findViewById(R.id.tv_rank);
            headIcon = (ImageView) this.itemView.findViewById(R.id.iv_headicon);
            nickNameText = (TextView) this.itemView.findViewById(R.id.tv_nick_name);
            scoreText = (TextView) this.itemView.findViewById(R.id.tv_score);
            badgesText = (TextView) this.itemView.findViewById(R.id.tv_badges);
            recommendText = (TextView) this.itemView.findViewById(R.id.tv_recommend);
            recommendIcon = (ImageView) this.itemView.findViewById(R.id.iv_recomment);
            rankIcon = (ImageView) this.itemView.findViewById(R.id.iv_rank);
        }

    }
}
