package com.tortano.handheldneighbor.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.bean.PostsBean;
import com.tortano.handheldneighbor.http.HttpApi;
import com.tortano.handheldneighbor.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Shows one post, loaded by the id in extra "album_id".
 */
@ContentView(R.layout.activity_posts_details)
public class PostsDetailsActivity extends BaseActivity {

    @ViewInject(R.id.tv_details_nickname)
    private TextView nicknameText;
    @ViewInject(R.id.tv_details_time)
    private TextView timeText;
    @ViewInject(R.id.tv_details_content)
    private TextView contentText;
    @ViewInject(R.id.tv_details_photo_count)
    private TextView photoCountText;
    @ViewInject(R.id.iv_details_photo)
    private ImageView photoImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideTitleIcons();
        leftTitleText.setText("返回");
        centerTitleText.setText("详情");
        rightTitleText.setText("");
        HttpApi.getPostsById(this, getIntent().getStringExtra("album_id"), handler);
    }

    @Event(R.id.title_lefttv)
    private void onBack(View view) {
        finish();
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HttpApi.GET_POSTS_SUCCESSFUL:
                    PostsBean posts = (PostsBean) msg.obj;
                    nicknameText.setText(posts.user_nickname);
                    // ctime is epoch milliseconds, as in the post list.
                    timeText.setText(new SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(new Date(Long.parseLong(posts.ctime))));
                    contentText.setText(posts.content);
                    photoCountText.setText(posts.photo.size() + "张照片");
                    if (posts.photo.size() > 0) {
                        photoImage.setVisibility(View.VISIBLE);
                        x.image().bind(photoImage, posts.photo.get(0));
                    }
                    break;
                case HttpApi.GET_POSTS_FAIL:
                    ToastUtils.getInstance(PostsDetailsActivity.this).showToast(getString(R.string.posts_load_fail));
                    break;
            }
        }
    };
}
