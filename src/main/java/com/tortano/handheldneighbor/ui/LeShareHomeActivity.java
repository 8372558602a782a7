/*
 * Shows one user's LeShare home page: name, rank, score, the top score, the share text and a photo
 * grid. onCreate reads communityId, userId and nickname from the launching intent, decides whether
 * the page is the signed-in user's own, and requests the details. detailsHandler draws them
 * through showUserDetails, which is also where the grid gets photoAdapter. Visitors can send a
 * badge or start a chat, while the owner can post a new share, after which the page restarts
 * itself to reload.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.bean.LeShareUserDetails;
import com.tortano.handheldneighbor.http.HttpApi;
import com.tortano.handheldneighbor.utils.BitmapUtils;
import com.tortano.handheldneighbor.utils.ScreenUtils;
import com.tortano.handheldneighbor.utils.ToastUtils;

import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 乐享用户主页
 */
@ContentView(R.layout.activity_leshare_home)
public class LeShareHomeActivity extends BaseActivity {
    /**
     * Request code for the post screen; a "release_successful" result restarts this page.
     */
    public static final int OPEN_RELEASE_ACTIVITY_REQUEST_CODE = 505;
    @ViewInject(R.id.iv_head_icon)
    private ImageView headIcon;
    @ViewInject(R.id.tv_nick_name)
    private TextView nickNameView;
    @ViewInject(R.id.tv_rank)
    private TextView rankView;
    @ViewInject(R.id.tv_score)
    private TextView scoreView;
    @ViewInject(R.id.tv_first)
    private TextView topScoreView;
    @ViewInject(R.id.tv_say_hello)
    private TextView sayHelloView;
    @ViewInject(R.id.tv_gift_badges)
    private TextView giftBadgesView;
    @ViewInject(R.id.tv_release_leshare)
    private TextView releaseView;
    /**
     * True when the intent's userId is the signed-in user's id; it decides which buttons onCreate
     * hides.
     */
    private boolean isOwnPage;

    /**
     * Taken from the intent; shown before the details arrive and passed on to the chat screen.
     */
    private String nickname;
    /**
     * Null until GET_LESHARE_USER_DETAILS_SUCCESSFUL. photoAdapter and lookImage read it, and they
     * only run once the grid has the adapter, which showUserDetails sets after the null check.
     */
    private LeShareUserDetails userDetails;

    @ViewInject(R.id.tv_leshare)
    private TextView leshareContentView;
    @ViewInject(R.id.gv_photos)
    private GridView photosGrid;
    /**
     * Both ids come from the intent and are reused for the badge request and for the restart after
     * posting.
     */
    String communityId;
    String userId;
    Handler detailsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HttpApi.GET_LESHARE_USER_DETAILS_SUCCESSFUL:
                    // user details loaded
                    userDetails = (LeShareUserDetails) msg.obj;
                    // A null result leaves the page as onCreate drew it.
                    if (userDetails != null) {
                        showUserDetails();
                    }
                    break;
                case HttpApi.GET_LESHARE_USER_DETAILS_FAIL:
                case HttpApi.SEND_BADGE_FAIL:
                    ToastUtils.getInstance(LeShareHomeActivity.this).showToast(msg.obj.toString());
                    break;

                case HttpApi.SEND_BADGE_SUCCESSFUL:
                    // badge given
                    ToastUtils.getInstance(LeShareHomeActivity.this).showToast(LeShareHomeActivity.this.getString(R.string.gift_badge_successful));
                    // The button stays off until the details are shown again, where is_send_badge
                    // decides its state.
                    giftBadgesView.setEnabled(false);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Grid cells are square with side screenWidth / 3 - 25 px; on a 1080 px screen that is 335 px.
     * The count is 0 while the picture list is null.
     */
    private BaseAdapter photoAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return userDetails.enjoy_pic_list == null ? 0 : userDetails.enjoy_pic_list.size();
        }

        @Override
        public Object getItem(int position) {
            return userDetails.enjoy_pic_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ScreenUtils.getScreenWidth(LeShareHomeActivity.this) / 3 - 25, ScreenUtils.getScreenWidth(LeShareHomeActivity.this) / 3 - 25);
            if (convertView == null) {
                // Cells reuse the ImageView handed back by the grid, and the size is reapplied
                // every time.
                convertView = new ImageView(LeShareHomeActivity.this);
            }
            convertView.setLayoutParams(params);
            // Cells load pic_zip scaled to the cell size, while lookImage hands the pic URLs to
            // the viewer.
            x.image().bind((ImageView) convertView, userDetails.enjoy_pic_list.get(position).pic_zip, BitmapUtils.squareRadiusOptionsBuilder.setSize(ScreenUtils.getScreenWidth(LeShareHomeActivity.this) / 3 - 25, ScreenUtils.getScreenWidth(LeShareHomeActivity.this) / 3 - 25).build());
            return convertView;
        }
    };

    /**
     * Opens the photo viewer at the tapped index with every picture URL from the details, in list
     * order.
     */
    @Event(type = AdapterView.OnItemClickListener.class, value = R.id.gv_photos)
    private void lookImage(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(LeShareHomeActivity.this, PhotosActivity.class);
        intent.putExtra("current", position);
        ArrayList<String> photos = new ArrayList<>();
        for (LeShareUserDetails.EnjoyPicListBean picture : userDetails.enjoy_pic_list) {
            photos.add(picture.pic);
        }
        intent.putStringArrayListExtra("photos", photos);
        startActivity(intent);
    }

    @Event(R.id.ly_back)
    private void onback(View view) {
        finish();
    }

    /**
     * Fills the header texts, avatar and share text from userDetails, sets the grid adapter and
     * height, and turns the badge button on or off.
     */
    private void showUserDetails() {
        leshareContentView.setText(userDetails.enjoy_content);
        centerTitleText.setText(userDetails.nickname);
        x.image().bind(headIcon, userDetails.head, BitmapUtils.avatarOptions);
        nickNameView.setText(userDetails.nickname);
        rankView.setText("第" + userDetails.score_rank + "名");
        scoreView.setText(userDetails.score + "分");
        topScoreView.setText("第一名: " + userDetails.highest_score + "分");

        photosGrid.setAdapter(photoAdapter);
        // With 4 to 6 pictures the grid is two thirds of the screen width tall (two rows), with 7
        // to 9 as tall as the screen is wide. With fewer pictures it keeps its layout height.
        if (userDetails.enjoy_pic_list != null) {
            int screenWidth = ScreenUtils.getScreenWidth(this);
            switch (userDetails.enjoy_pic_list.size()) {
                case 4:
                case 5:
                case 6:
                    // For example, a 1080 px screen with 5 pictures gives 360 × 2 = 720 px.
                    int itemHeight = screenWidth / 3;
                    photosGrid.getLayoutParams().height = itemHeight * 2;
                    break;
                case 7:
                case 8:
                case 9:
                    photosGrid.getLayoutParams().height = screenWidth;
                    break;
                default:
                    break;
            }
        }
        // Only "0" enables the button; any other value, null included, disables it.
        if ("0".equals(userDetails.is_send_badge)) {
            giftBadgesView.setEnabled(true);
        } else {
            giftBadgesView.setEnabled(false);
        }
    }

    /**
     * Posts to the global current community, not the communityId from the intent.
     */
    @Event(R.id.tv_release_leshare)
    private void releaseLeShare(View view) {
        Intent intent = new Intent(this, ReleaseActivity.class);
        intent.putExtra("release", "LeShare");
        intent.putExtra("community", MyApplication.currentCommunityId);
        startActivityForResult(intent, OPEN_RELEASE_ACTIVITY_REQUEST_CODE);
    }

    @Event(R.id.tv_gift_badges)
    private void sendBadge(View view) {
        // Uses the ids from the launching intent. The result arrives as SEND_BADGE_SUCCESSFUL or SEND_BADGE_FAIL.
        HttpApi.giftBadge(this, communityId, userId, detailsHandler);
    }

    /**
     * Passes the details object together with the intent's userid and nickname to the chat screen.
     */
    @Event(R.id.tv_say_hello)
    private void talk(View v) {
        Intent intent = new Intent(this, LeShareTalkActivity.class);
        intent.putExtra("user", userDetails);
        intent.putExtra("userid",userId);
        intent.putExtra("nickname",nickname);
        startActivity(intent);
    }

    /**
     * After a successful post, the page finishes and starts a fresh copy with the same ids, which
     * requests the details again; nickname isn't passed, so the new copy shows an empty name until
     * they arrive.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && requestCode == OPEN_RELEASE_ACTIVITY_REQUEST_CODE && "release_successful".equals(data.getStringExtra("release_state"))) {
            finish();
            Intent intent = new Intent(this, getClass());
            intent.putExtra("communityId", communityId);
            intent.putExtra("userId", userId);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry extras; communityId and userId are read from them.
        Bundle bundle = getIntent().getExtras();
        communityId = bundle.getString("communityId");
        userId = bundle.getString("userId");
        nickname=bundle.getString("nickname");
        hideTitleIcons();
        // The owner's page hides the greeting and badge buttons, while a visitor's page hides
        // posting.
        isOwnPage = MyApplication.currentUser.bizobj.userid.equals(userId);
        if (isOwnPage) {
            sayHelloView.setVisibility(View.GONE);
            giftBadgesView.setVisibility(View.GONE);
        } else {
            releaseView.setVisibility(View.GONE);
        }

        leftTitleText.setText("返回");
        rightTitleText.setText("");
        centerTitleText.setText("他的乐享");
        nickNameView.setText(nickname == null ? "" : nickname);
        // The details come back to detailsHandler as GET_LESHARE_USER_DETAILS_SUCCESSFUL or
        // GET_LESHARE_USER_DETAILS_FAIL.
        HttpApi.getLeshareUserDetails(this, communityId, userId, detailsHandler);
    }

}
