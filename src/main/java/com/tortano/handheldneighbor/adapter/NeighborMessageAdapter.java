/*
 * Binds neighbor messages to list rows and reuses each row's ViewHolder from its tag. Each row
 * shows the sender's avatar and nickname, a short label chosen by the message type, and the
 * creation time formatted from epoch milliseconds.
 */
package com.tortano.handheldneighbor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.bean.NeighborMessageBean;
import com.tortano.handheldneighbor.utils.BitmapUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.xutils.x;

/**
 * 邻里消息适配器
 */
public class NeighborMessageAdapter extends BaseAdapter {

    public List<NeighborMessageBean> messages;
    public Context context;

    public NeighborMessageAdapter(List<NeighborMessageBean> messages, Context context) {
        this.messages = messages;
        this.context = context;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder vh;

        if (null == convertView) {
            convertView = View.inflate(context, R.layout.item_neighbor_message, null);
            vh = new ViewHolder(convertView);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        NeighborMessageBean message = messages.get(position);

        x.image().bind(vh.headImage, message.user_head, BitmapUtils.avatarOptions);

        vh.nickNameText.setText(message.user_nickname);

        // Unknown message types fall through to the default and leave the label empty, which also
        // clears any label left in a recycled row.
        String content = "";

        switch (message.msg_type) {
            // Types 1 and 3 both show the new-comment label, and type 2 shows the like label.
            case "1":
            case "3":
                content = "有新评论";
                break;
            case "2":
                content = "赞一个";
                break;
            default:
                break;
        }

        vh.contentText.setText(content);

        // A new formatter is built on each bind. It renders year, month, day, hour and minute with
        // Chinese unit characters in the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分");

        // ctime must be a decimal string of epoch milliseconds; a null or non-numeric value makes
        // Long.parseLong throw NumberFormatException.
        vh.timeText.setText(format.format(new Date(Long.parseLong(message.ctime))));

        return convertView;
    }

    /**
     * ViewHolder
     */
    public static class ViewHolder {
        public View rootView;
        public TextView nickNameText;
        public TextView timeText;
        public TextView contentText;
        public ImageView headImage;

        public ViewHolder(View rootView) {
            this.rootView = rootView;

            nickNameText = (TextView) rootView.findViewById(R.id.tv_nick_name);
            timeText = (TextView) rootView.findViewById(R.id.tv_time);
            contentText = (TextView) rootView.findViewById(R.id.tv_content);
            headImage = (ImageView) rootView.findViewById(R.id.iv_head_image);
        }
    }
}
