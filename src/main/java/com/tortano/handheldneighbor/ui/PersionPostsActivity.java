/*
 * Shows one user's posts, named by the "userid" extra, in a list with pull-to-refresh and
 * load-more, plus a reply box fed by an emoji panel. Every page request goes through HttpApi with
 * handler as the callback. handlePostsResult replaces or extends postsList, saves new or changed
 * posts to the local database and asks for their comments. bindPosts fills missing is_like values
 * and hands the list to the adapter. Load-more pages from the last post the adapter holds, so
 * paging depends on bindPosts having run. Emoji taps insert into, or delete from, the reply box
 * through two static helpers.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.adapter.PostsListAdapter;
import com.tortano.handheldneighbor.bean.PostsBean;
import com.tortano.handheldneighbor.bean.PostsCommentBean;
import com.tortano.handheldneighbor.dao.MyDBManager;
import com.tortano.handheldneighbor.http.HttpApi;
import com.tortano.handheldneighbor.utils.LogUtils;
import com.tortano.handheldneighbor.utils.ToastUtils;
import com.tortano.handheldneighbor.view.MySwipeRefreshLayout;
import com.tb.emoji.Emoji;
import com.tb.emoji.FaceFragment;

import java.util.ArrayList;
import java.util.List;

import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_persion_postslist)
public class PersionPostsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    //---------------------------------------------好朋友别人的社区
    private String userId;
    /**
     * Null until a refresh result arrives; a refresh replaces it, load-more appends to it, and
     * bindPosts copies it into the adapter.
     */
    private List<PostsBean> postsList;
    @ViewInject(R.id.lv_postslist)
    private ListView postsListView;
    private PostsListAdapter postsAdapter;
    @ViewInject(R.id.et_reply)
    private EditText replyEdit;
    @ViewInject(R.id.bt_send_reply)
    private Button sendReplyButton;
    @ViewInject(R.id.iv_face)
    private ImageView faceIcon;
    @ViewInject(R.id.srl_postslist)
    private MySwipeRefreshLayout swipeRefresh;
    /**
     * Last comments batch received; it is only saved to the database here.
     */
    private ArrayList<PostsCommentBean> commentList;

    @ViewInject(R.id.container)
    private FrameLayout faceContainer;

    /**
     * arg1 == 0 is a refresh, and its list replaces postsList. Any other value is a load-more
     * page, appended to postsList. An empty or null page only shows a toast and stops here.
     */
    private void handlePostsResult(Message msg) {
        int type = msg.arg1;
        if (type == 0) {//刷新
            // A refresh whose obj is null leaves postsList null, and the check below then skips
            // saving and binding.
            postsList = (ArrayList<PostsBean>) msg.obj;
        } else {//加载
            ArrayList<PostsBean> postsBeans = (ArrayList<PostsBean>) msg.obj;
            if (postsBeans == null || postsBeans.size() < 1) {
                ToastUtils.getInstance(this).showToast(getString(R.string.no_hava_more));
                return;
            }
            postsList.addAll(postsBeans);
        }
        // An empty list stops here with nothing bound; the handler has already stopped the
        // spinners.
        if (postsList != null && postsList.size() != 0) {
            StringBuffer ids = new StringBuffer();
            try {
                for (PostsBean postsBean : postsList) {
                    PostsBean storedPost = MyDBManager.db.selector(PostsBean.class).where("album_id", "=", postsBean.album_id).findFirst();
                    // A post is skipped only when the database already holds it with the same
                    // version_code and the incoming copy has is_like; every other post is saved
                    // and its album_id queued for a comments fetch, e.g. posts 12 and 34 give
                    // "12,34,".
                    if (storedPost != null && storedPost.version_code.equals(postsBean.version_code) && postsBean.is_like != null)
                        continue;
                    MyDBManager.db.saveOrUpdate(postsBean);
                    ids.append(postsBean.album_id).append(",");
                }


            } catch (DbException e) {
                e.printStackTrace();
            }
            // A non-empty buffer always ends in a comma, so the last character is dropped:
            // "12,34," becomes "12,34". The comments arrive later as message
            // GET_POSTS_COMMEN_SUCCESSFUL, which binds the posts. With nothing to fetch, the posts
            // are bound right away.
            if (ids.length() > 1) {
                ids.deleteCharAt(ids.length() - 1);
                HttpApi.getPostsComments(this, ids.toString(), handler);
            } else {
                bindPosts();
                swipeRefresh.setRefreshing(false);
            }
        }


    }


    /**
     * Message codes: GET_PERSION_POSTS_LIST_SUCCESSFUL is a posts page, GET_POSTS_COMMEN_FAIL and
     * GET_PERSION_POSTS_LIST_FAIL are failures with the text in obj, and
     * GET_POSTS_COMMEN_SUCCESSFUL is the comments. Each outcome stops whichever spinner is running.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Spinners are stopped before the result is handled, so a page that triggers a
            // comments fetch shows no spinner while it waits.
            switch (msg.what) {
                case HttpApi.GET_PERSION_POSTS_LIST_SUCCESSFUL://获取社区消息成功
                    if (swipeRefresh.isLoading())
                        swipeRefresh.setLoading(false);
                    if (swipeRefresh.isRefreshing())
                        swipeRefresh.setRefreshing(false);
                    handlePostsResult(msg);
                    break;
                case HttpApi.GET_POSTS_COMMEN_FAIL://失败
                case HttpApi.GET_PERSION_POSTS_LIST_FAIL:
                    if (swipeRefresh.isRefreshing())
                        swipeRefresh.setRefreshing(false);
                    if (swipeRefresh.isLoading())
                        swipeRefresh.setLoading(false);
                    ToastUtils.getInstance(PersionPostsActivity.this).showToast(msg.obj.toString());
                    break;
                case HttpApi.GET_POSTS_COMMEN_SUCCESSFUL://获取评论成功
                    // Comments are stored in the database before bindPosts runs; bindPosts does
                    // not pass commentList to the adapter.
                    commentList = (ArrayList<PostsCommentBean>) msg.obj;
                    if (swipeRefresh.isRefreshing())
                        swipeRefresh.setRefreshing(false);
                    if (swipeRefresh.isLoading())
                        swipeRefresh.setLoading(false);
                    try {
                        MyDBManager.db.saveOrUpdate(commentList);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    bindPosts();
                    break;
            }
        }
    };

    @Event(R.id.title_lefttv)
    private void onBack(View view) {
        finish();
    }

    @Event(type = View.OnClickListener.class, value = R.id.rl_right)
    private void onRelease(View view) {
        LogUtils.logForSource(this, "start-releasePosts-activity");
        Intent intent = new Intent(PersionPostsActivity.this, ReleaseActivity.class);
        intent.putExtra("community", "180");
        startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user whose posts are shown; sent with every page request.
        userId = getIntent().getStringExtra("userid");
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setOnLoadListener(loadListener);
        hideTitleIcons();
        leftTitleText.setText("返回");
        centerTitleText.setText("好邻居主页");
        rightTitleText.setText("");

        postsListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                replyEdit.clearFocus();
                // Returning false lets the list still scroll and handle clicks after the reply box
                // loses focus.
                return false;
            }
        });
        // First page: a null cursor, as in onRefresh, where onLoad passes the last shown album_id.
        HttpApi.getUserPostsList(this, null, userId, handler);

        //加载表情文件
        FaceFragment fragment = FaceFragment.newInstance();
        // The emoji panel goes into faceContainer, the same container handed to the adapter.
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Keeps the reply box from holding focus when the screen comes back.
        replyEdit.clearFocus();

    }


    /**
     * 设置适配器
     */
    public void bindPosts() {
        try {
            for (PostsBean post : postsList) {
                // Posts with a null is_like are never skipped in handlePostsResult, so they were
                // saved before this lookup unless that save failed; a missing stored value becomes
                // "0".
                if (post.is_like == null) {
                    PostsBean storedPost = MyDBManager.db.selector(PostsBean.class).where("album_id", "=", post.album_id).findFirst();
                    post.is_like = storedPost.is_like == null ? "0" : storedPost.is_like;
                }

            }
        } catch (DbException e) {
            e.printStackTrace();
        }


        if (postsAdapter == null) {
            postsAdapter = new PostsListAdapter(postsList, this, replyEdit, sendReplyButton, faceIcon, faceContainer);
            postsListView.setAdapter(postsAdapter);
        } else {
            // The adapter gets a fresh copy, so later addAll calls on postsList don't reach it
            // until the next bind.
            postsAdapter.posts = new ArrayList<>();
            postsAdapter.posts.addAll(postsList);
            postsAdapter.notifyDataSetChanged();
        }
    }


    public MySwipeRefreshLayout.OnLoadListener loadListener = new MySwipeRefreshLayout.OnLoadListener() {
        @Override
        public void onLoad() {
            if (postsAdapter.posts != null && postsAdapter.posts.size() >= 1)
                HttpApi.getUserPostsList(PersionPostsActivity.this, postsAdapter.posts.get(postsAdapter.posts.size() - 1).album_id, userId, handler);
            else {
                if (swipeRefresh.isLoading()) {
                    swipeRefresh.setLoading(false);
                }
            }
        }
    };

    @Override
    public void onRefresh() {
        if (!swipeRefresh.isRefreshing())
            swipeRefresh.setRefreshing(true);
        HttpApi.getUserPostsList(this, null, userId, handler);
    }

    @Override
    public void onEmojiClick(Emoji emoji) {
        insertEmoji(replyEdit, emoji);
    }

    /** Also the post details' emoji panel, on its own reply box. */
    static void insertEmoji(EditText replyEdit, Emoji emoji) {
        if (emoji != null) {
            int index = replyEdit.getSelectionStart();
            Editable editable = replyEdit.getEditableText();
            // getSelectionStart is -1 when the box has no selection, so the emoji's text is
            // appended; otherwise it is inserted at the cursor.
            if (index < 0)
                editable.append(emoji.getContent());
            else
                editable.insert(index, emoji.getContent());
        }
    }

    @Override
    public void onEmojiDelete() {
        deleteEmoji(replyEdit);
    }

    static void deleteEmoji(EditText replyEdit) {
        String text = replyEdit.getText().toString();
        if (!text.isEmpty()) {
            String lastChar = text.substring(text.length() - 1, text.length());
            // Text ending in ']' is treated as one emoji code: everything from the last '[' to the
            // end goes, e.g. "hi[smile]" becomes "hi"; this works at the end of the text, not at
            // the cursor.
            if ("]".equals(lastChar)) {
                int start = text.lastIndexOf("[");
                if (start == -1) {
                    KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                    replyEdit.onKeyDown(KeyEvent.KEYCODE_DEL, event);
                } else {
                    int end = text.length();
                    replyEdit.getText().delete(start, end);
                }
            } else {
                // Other text is removed the way the widget's own delete key removes it, at the
                // cursor.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                replyEdit.onKeyDown(KeyEvent.KEYCODE_DEL, event);
            }
        }
    }

}
