package com.tortano.handheldneighbor.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.adapter.PostsListAdapter;
import com.tortano.handheldneighbor.bean.PostsBean;
import com.tortano.handheldneighbor.dao.MyDBManager;
import com.tortano.handheldneighbor.http.HttpApi;
import com.tortano.handheldneighbor.utils.ToastUtils;
import com.tortano.handheldneighbor.view.MySwipeRefreshLayout;
import com.tb.emoji.Emoji;
import com.tb.emoji.FaceFragment;

import java.util.Collections;

import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * Shows one post, loaded by the id in extra "album_id", with its comments, as the post list shows
 * a post.
 */
@ContentView(R.layout.activity_persion_postslist)
public class PostsDetailsActivity extends BaseActivity {

    @ViewInject(R.id.srl_postslist)
    private MySwipeRefreshLayout swipeRefresh;
    @ViewInject(R.id.lv_postslist)
    private ListView postsListView;
    @ViewInject(R.id.et_reply)
    private EditText replyEdit;
    @ViewInject(R.id.bt_send_reply)
    private Button sendReplyButton;
    @ViewInject(R.id.iv_face)
    private ImageView faceIcon;
    @ViewInject(R.id.container)
    private FrameLayout faceContainer;
    private PostsBean post;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideTitleIcons();
        leftTitleText.setText("返回");
        centerTitleText.setText("详情");
        rightTitleText.setText("");
        // One post: nothing to refresh or page.
        swipeRefresh.setEnabled(false);
        HttpApi.getPostsById(this, getIntent().getStringExtra("album_id"), handler);
        getSupportFragmentManager().beginTransaction().add(R.id.container, FaceFragment.newInstance()).commit();
    }

    @Event(R.id.title_lefttv)
    private void onBack(View view) {
        finish();
    }

    /**
     * The post is stored first, so that the comment fetch can set its is_like there; the comments
     * are stored by HttpApi, and the adapter reads them back from the database.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HttpApi.GET_POSTS_SUCCESSFUL:
                    post = (PostsBean) msg.obj;
                    try {
                        MyDBManager.db.saveOrUpdate(post);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    HttpApi.getPostsComments(PostsDetailsActivity.this, post.album_id, handler);
                    break;
                case HttpApi.GET_POSTS_COMMEN_SUCCESSFUL:
                    try {
                        post.is_like = MyDBManager.db.selector(PostsBean.class).where("album_id", "=", post.album_id).findFirst().is_like;
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    if (post.is_like == null)
                        post.is_like = "0";
                    postsListView.setAdapter(new PostsListAdapter(Collections.singletonList(post), PostsDetailsActivity.this,
                            replyEdit, sendReplyButton, faceIcon, faceContainer));
                    break;
                case HttpApi.GET_POSTS_COMMEN_FAIL:
                    ToastUtils.getInstance(PostsDetailsActivity.this).showToast(msg.obj.toString());
                    break;
                case HttpApi.GET_POSTS_FAIL:
                    ToastUtils.getInstance(PostsDetailsActivity.this).showToast(getString(R.string.posts_load_fail));
                    break;
            }
        }
    };

    @Override
    public void onEmojiClick(Emoji emoji) {
        PersionPostsActivity.insertEmoji(replyEdit, emoji);
    }

    @Override
    public void onEmojiDelete() {
        PersionPostsActivity.deleteEmoji(replyEdit);
    }
}
