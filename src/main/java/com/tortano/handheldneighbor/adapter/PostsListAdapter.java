/*
 * Binds a list of posts to rows of a list view: each row shows the author header, the post text, a
 * photo grid and the comments stored in the local database, along with like, delete and reply
 * controls. getView reuses row views through ViewHolder and then calls bindHeader, bindContent and
 * bindComments, in that order. The host supplies one reply input, send button, keyboard button and
 * reply panel, and every row shares them. Whichever row's comment or reply button was tapped last
 * rebinds their listeners and sets replyTarget. HttpApi calls report back through handler, which
 * updates the in-memory list, the database and the visible rows.
 */
package com.tortano.handheldneighbor.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.bean.PostsBean;
import com.tortano.handheldneighbor.bean.PostsCommentBean;
import com.tortano.handheldneighbor.dao.MyDBManager;
import com.tortano.handheldneighbor.http.HttpApi;
import com.tortano.handheldneighbor.ui.MainActivity;
import com.tortano.handheldneighbor.ui.PersionPostsActivity;
import com.tortano.handheldneighbor.ui.PhotosActivity;
import com.tortano.handheldneighbor.utils.BitmapUtils;
import com.tortano.handheldneighbor.utils.LogUtils;
import com.tortano.handheldneighbor.utils.ScreenUtils;
import com.tortano.handheldneighbor.utils.ToastUtils;
import com.tb.emoji.EmojiUtil;

import java.io.IOException;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * List adapter whose rows each show one PostsBean. A row is fully rebound on every getView call,
 * so any listener or visibility set here must be reset for the row's current post.
 */
public class PostsListAdapter extends BaseAdapter {
    /**
     * Caches a row's child views so a recycled row can be rebound without repeated findViewById
     * lookups. getView stores it as the row view's tag and reads it back from there.
     */
    public static class ViewHolder {
        public View rootView;
        public ImageView headIcon;
        public TextView nickName;
        public TextView releaseTime;
        public TextView content;
        public LinearLayout photos;
        public ImageView zanIcon;
        public LinearLayout commentLayout;
        public TextView showMoreComment;
        public TextView replyButton;
        public TextView deleteButton;
        public TextView zanNum;
        public TextView commentCount;
        public TextView showMoreContent;

        public ViewHolder(View root) {
            rootView = root;
            headIcon = (ImageView) root.findViewById(R.id.iv_headicon);
            nickName = (TextView) root.findViewById(R.id.tv_nick_name);
            releaseTime = (TextView) root.findViewById(R.id.tv_release_time);
            content = (TextView) root.findViewById(R.id.tv_posts_content);
            showMoreContent = (TextView) root.findViewById(R.id.tv_show_more_content);
            photos = (LinearLayout) root.findViewById(R.id.photos);
            zanIcon = (ImageView) root.findViewById(R.id.iv_zan);
            commentLayout = (LinearLayout) root.findViewById(R.id.ll_comment);
            showMoreComment = (TextView) root.findViewById(R.id.tv_show_more_comment);
            replyButton = (TextView) root.findViewById(R.id.tv_reply);
            deleteButton = (TextView) root.findViewById(R.id.tv_delete_posts);
            zanNum = (TextView) root.findViewById(R.id.tv_zan_num);
            commentCount = (TextView) root.findViewById(R.id.tv_comment_count);

        }
    }

    /**
     * A new list filled from the constructor argument, so removing rows here leaves the caller's
     * list unchanged. Because it is public it can be changed from outside, and a change must be
     * followed by notifyDataSetChanged.
     */
    public List<PostsBean> posts;
    private final InputMethodManager inputMethodManager;
    private FrameLayout replyLayout;
    public Context context;
    /**
     * The reply controls are owned by the host and shared by all rows. Only the most recently
     * tapped row's listeners are attached to them.
     */
    public EditText replyInput;
    public Button sendButton;
    private ImageView keyboardButton;
    /**
     * Holds {comment_id, user_nickname, userid} of the comment being replied to, or null for a
     * plain comment on the post. sendComment uses it only while the input hint still reads "回复:"
     * followed by index 1.
     */
    public String[] replyTarget;
    /**
     * Set only when the context is a MainActivity. It controls whether navigation is toggled
     * around typing and whether the header opens the author's posts.
     */
    public MainActivity mainActivity;

    public PostsListAdapter(List<PostsBean> posts, Context context, EditText replyInput,
                            Button sendButton, ImageView keyboardIcon, FrameLayout replyLayout) {
        // Used to show and hide the soft keyboard for replyInput.
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.replyLayout = replyLayout;
        this.posts = new ArrayList<>();
        this.posts.addAll(posts);
        this.context = context;
        this.replyInput = replyInput;
        this.sendButton = sendButton;
        this.keyboardButton = keyboardIcon;
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
    }

    /**
     * Linear search by album_id that returns the first match. A null or empty id returns null
     * without scanning.
     */
    private PostsBean findPost(String albumid) {
        if (albumid == null || "".equals(albumid)) return null;
        for (PostsBean post : posts) {
            if (albumid.equals(post.album_id)) {
                return post;
            }
        }
        return null;
    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the Looper of the thread
     * that builds the adapter. The adapter must therefore be constructed on the UI thread for the
     * view updates below.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HttpApi.SEND_POSTS_COMMENT_SUCCESSFUL:
                    ToastUtils.getInstance(context).showToast("发送成功");
                    // Clearing focus fires the focus listener installed by showComments. That
                    // listener hides the keyboard and the reply controls and restores the reply
                    // button. notifyDataSetChanged then rebinds rows, which reloads comments from
                    // the database.
                    replyInput.setText("");
                    replyInput.setHint("");
                    replyInput.clearFocus();
                    notifyDataSetChanged();
                    break;
                case HttpApi.SEND_POSTS_COMMENT_FAIL:
                case HttpApi.DIAN_ZAN_FAIL:
                case HttpApi.DELETE_POSTS_FAIL:
                    // These failure cases expect obj to hold the message text to show. A null obj
                    // would throw here.
                    ToastUtils.getInstance(context).showToast(msg.obj.toString());
                    break;
                // DIAN_ZAN_SUCCESSFUL carries the album id in obj. The liked flag goes into the post row, the
                // in-memory post and the newest comment row, because bindComments reads the like
                // state back from that newest comment.
                case HttpApi.DIAN_ZAN_SUCCESSFUL:
                    try {
                        PostsBean postsBean = MyDBManager.db.selector(PostsBean.class)
                                .where("album_id", "=", msg.obj.toString()).findFirst();
                        if (postsBean != null) {
                            postsBean.is_like = "1";
                            MyDBManager.db.saveOrUpdate(postsBean);
                        }
                        PostsBean loaded = findPost(msg.obj.toString());
                        // The in-memory post is updated too, so the next bind sees "1" without
                        // waiting for a reload.
                        if (loaded != null) loaded.is_like = "1";

                            LogUtils.logForSource(this, "start save comment like state || albumid = " + msg.obj);
                        // The order is ctime descending, the same as in bindComments. That makes
                        // this row the one bindComments reads as comments.get(0).
                        PostsCommentBean newestComment = MyDBManager.db.selector(PostsCommentBean.class).where("album_id", "=", msg.obj.toString())
                                .orderBy("ctime", true).findFirst();
                        if (newestComment != null) {
                            newestComment.is_like = "1";
                            MyDBManager.db.saveOrUpdate(newestComment);
                            LogUtils.logForSource(this, ("save state successful"));
                        } else {
                            LogUtils.logForSource(this, ("comments == null"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // DELETE_POSTS_SUCCESSFUL gets the row position in arg1 and the album id in obj, both as passed
                // to HttpApi.deletePosts. The row of that album id is removed, since the position
                // may have moved while the request was pending, then the post and all its
                // comments are deleted from the database by album id.
                case HttpApi.DELETE_POSTS_SUCCESSFUL:
                    LogUtils.logForSource(this, "delete posts successful");
                    ToastUtils.getInstance(context).showToast("删除成功");
                    // If no loaded post has this album id, findPost returns null and remove(null)
                    // changes nothing.
                    if (posts != null && posts.size() > 0)
                        posts.remove(findPost(msg.obj.toString()));
                    notifyDataSetChanged();
                    try {
                        MyDBManager.db.delete(PostsBean.class, WhereBuilder.b("album_id", "=", msg.obj.toString()));
                        MyDBManager.db.delete(PostsCommentBean.class, WhereBuilder.b("album_id", "=", msg.obj.toString()));
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Builds one horizontal row from photo_zip entries start (inclusive) to end (exclusive) and
     * adds it to the row's photo area. start and end must lie inside photo_zip. Tapping an image
     * opens PhotosActivity with the full photo list and that image's index.
     */
    private void addPhotoRow(int start, int end, int position, final PostsBean post, ViewHolder holder) {
        LinearLayout ll = new LinearLayout(context);
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams
                (ScreenUtils.getScreenWidth(context) / 3 - 25, ScreenUtils.getScreenWidth(context) / 3 - 25);
        parms.setMargins(3, 3, 3, 3);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.CENTER_VERTICAL);

        for (int j = start; j < end; j++) {
            ImageView iv = new ImageView(context);
            iv.setLayoutParams(parms);
            x.image().bind(iv, post.photo_zip.get(j), BitmapUtils.squareRadiusOptionsBuilder.setSize(ScreenUtils.getScreenWidth(context) / 3 - 25, ScreenUtils.getScreenWidth(context) / 3 - 25).build());
            // Copied into a final local so the click listener captures this image's index rather
            // than the loop variable.
            final int index = j;
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, PhotosActivity.class);
                    intent.putStringArrayListExtra("photos", post.photo);
                    intent.putExtra("current", index);
                    context.startActivity(intent);
                }
            });
            ll.addView(iv);
        }
        holder.photos.addView(ll);
    }

    /**
     * 添加图片
     *
     * @param start 第一张图片的索引
     */
    private void addPhotoRows(int start, int position, final PostsBean post, ViewHolder holder) {
        LinearLayout ll;
        ll = new LinearLayout(context);
        int column = 3;
        if (post.photo.size() < 3) column = post.photo.size();
        // A single photo is sized as if there were two columns, so it takes about half the width
        // instead of the full width.
        if (column == 1) column = 2;
        // With two columns each side is width / 2 - 35, so 505 px on a 1080 px screen. With three
        // columns it is width / 3 - 25, so 335 px. For example, with five photos the last row
        // holds two 335 px images.
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams
                (ScreenUtils.getScreenWidth(context) / column - (column == 2 ? 35 : 25), ScreenUtils.getScreenWidth(context) / column - (column == 2 ? 35 : 25));
        parms.setMargins(3, 3, 3, 3);
        parms.gravity = Gravity.CENTER_HORIZONTAL;
        ll.setGravity(Gravity.CENTER_VERTICAL);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        for (int i = start; i < post.photo.size(); i++) {
            ImageView iv = new ImageView(context);
            iv.setLayoutParams(parms);
            // The image is always decoded at a third of the screen width minus 25 px, whatever
            // size the view is given.
            x.image().bind(iv, post.photo_zip.get(i), BitmapUtils.squareRadiusOptionsBuilder.setSize(ScreenUtils.getScreenWidth(context) / 3 - 25, ScreenUtils.getScreenWidth(context) / 3 - 25).build());
            final int index = i;
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, PhotosActivity.class);
                    intent.putStringArrayListExtra("photos", post.photo);
                    intent.putExtra("current", index);
                    context.startActivity(intent);
                }
            });
            ll.addView(iv, parms);
        }
        holder.photos.addView(ll);
    }


    /**
     * Reads this post's comments from the database, newest first. It then sets the like and
     * comment counts, works out the like state, and shows at most three comments until the row is
     * expanded. It also installs the like button, which updates the count right away and then
     * sends the request.
     */
    private void bindComments(final int position, final PostsBean post, final ViewHolder holder) {
        try {
            final List<PostsCommentBean> comments = MyDBManager.db.selector(PostsCommentBean.class).where("album_id", "=", post.album_id)
                    .orderBy("ctime", true).findAll();
            // The like count shows like_time as stored on the post.
            holder.zanNum.setText(post.like_time);
            // When the post says not liked ("0") and comments exist, the newest comment's is_like
            // replaces the post's value in memory. In every other case the stored post row's
            // is_like is used if it is present.
            if (comments != null && "0".equals(post.is_like) && comments.size() > 0) {
                post.is_like = comments.get(0).is_like;
                holder.commentCount.setText(comments.size() + "");
                LogUtils.logForSource(this, "first comment like state : " + comments.get(0).is_like + "\talbumid = " + post.album_id);
            } else {
                PostsBean postsBean = MyDBManager.db.selector(PostsBean.class)
                        .where("album_id", "=", post.album_id).findFirst();
                if (postsBean != null && postsBean.is_like != null) post.is_like = postsBean.is_like;
                // A null result from findAll shows a count of 0.
                holder.commentCount.setText(comments == null ? "0" : comments.size() + "");
            }
            // Any value other than "0", including null, counts as liked. A liked post has its like
            // icon disabled.
            final boolean notLiked = "0".equals(post.is_like);
            LogUtils.logForSource(this, post.album_id + "albumID+isLike" + post.is_like);
            holder.zanIcon.setEnabled(notLiked);
            // With more than three comments, the first three are shown on single lines and the
            // expand toggle appears. For example, with 5 comments 3 are shown, and tapping the
            // toggle shows all 5.
            if (comments != null && comments.size() > 3) {
                holder.showMoreComment.setVisibility(View.VISIBLE);
                showComments(comments.subList(0, 3), holder, true, post, notLiked ? "0" : "1");
            } else {
                holder.showMoreComment.setVisibility(View.GONE);
                showComments(comments, holder, false, post, notLiked ? "0" : "1");
            }
            // The label is reset on every bind, so a rebound row always starts collapsed.
            holder.showMoreComment.setText("↓展开");
            holder.showMoreComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current label text decides the state. Collapsing uses subList(0, 3), and
                    // it can only be reached while the toggle is visible, which requires more than
                    // three comments.
                    if ("↓展开".equals(holder.showMoreComment.getText())) {
                        holder.showMoreComment.setText("↑收起");
                        showComments(comments, holder, false, post, notLiked ? "0" : "1");
                    } else {
                        holder.showMoreComment.setText("↓展开");
                        showComments(comments.subList(0, 3), holder, true, post, notLiked ? "0" : "1");
                    }
                }
            });
        } catch (DbException e) {
            e.printStackTrace();
        }

        // The like is applied at once. The request is sent, the post is marked liked, the icon is
        // disabled and both the shown count and like_time go up by one before the server replies.
        // For example, "4" becomes "5".
        holder.zanIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HttpApi.sendLike(context, post.album_id, handler);
                post.is_like = "1";
                holder.zanIcon.setEnabled(false);
                // Both the shown count and like_time must hold integer text. Otherwise
                // Integer.parseInt throws NumberFormatException.
                holder.zanNum.setText(Integer.parseInt(holder.zanNum.getText().toString()) + 1 + "");
                post.like_time = (Integer.parseInt(post.like_time) + 1) + "";
                try {
                    // Saves the updated like_time and is_like so a later reload from the database
                    // keeps them.
                    MyDBManager.db.saveOrUpdate(post);
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Hides the reply panel and sends the trimmed input text as a comment on the post. It becomes
     * a reply, with the target's comment id, nickname and user id, only when replyTarget is set
     * and the hint still names that target. Otherwise those three values are sent as null.
     */
    private void sendComment(PostsBean post, String isLike) {
        replyLayout.setVisibility(View.GONE);
        String content = replyInput.getText().toString().trim();
        String comment_id = null;
        String to_nick_name = null;
        String userid = null;
        if (replyTarget != null && replyInput.getHint().equals("回复:" + replyTarget[1])) {
            comment_id = replyTarget[0];
            to_nick_name = replyTarget[1];
            userid = replyTarget[2];
        }
        HttpApi.sendPostsComment(context, post.album_id, content, comment_id, to_nick_name, userid, isLike, handler);
    }

    /**
     * Clears and rebuilds the comment views for one row. showOne limits each comment to a single
     * line. Tapping a comment makes it the reply target and points the shared reply controls at
     * this post. isLike is passed through unchanged to sendComment.
     */
    private void showComments(List<PostsCommentBean> comments, final ViewHolder holder, boolean showOne, final PostsBean post, final String isLike) {
        holder.commentLayout.removeAllViews();
        if (comments == null || comments.size() < 0) return;
        for (final PostsCommentBean comment : comments) {
            View commentView = View.inflate(context, R.layout.item_comment, null);
            TextView tv_content = (TextView) commentView.findViewById(R.id.tv_comment_content);
            tv_content.setSingleLine(showOne);
            SpannableStringBuilder content = null;
            // comment_type "2" builds text showing both the commenter and the replied-to nickname.
            // Every other type shows only the commenter.
            if ("2".equals(comment.comment_type)) {//如果是回复
                content = EmojiUtil.buildReplyText(comment.user_nickname, comment.to_nickname, comment.content);
            } else {
                content = EmojiUtil.buildCommentText(comment.user_nickname, comment.content);
            }
            try {
                // If the emoji text fails with an IOException, the view is still added, showing
                // whatever text it had before the call.
                EmojiUtil.showEmojiText(tv_content, content, context);
            } catch (IOException e) {
            }
            holder.commentLayout.addView(commentView);
            commentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before the hint below, because sendComment compares the hint with
                    // replyTarget[1] to decide whether this is a reply.
                    replyTarget = new String[]{comment.comment_id, comment.user_nickname, comment.userid};
                    replyInput.setVisibility(View.VISIBLE);
                    keyboardButton.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.VISIBLE);
                    sendButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendComment(post, isLike);
                        }
                    });
                    // Touching the input hides the reply panel, so the panel and the soft keyboard
                    // are not both shown.
                    replyInput.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            replyLayout.setVisibility(View.GONE);
                            return false;
                        }
                    });
                    // The focus listener is installed before requestFocus further down, so gaining
                    // focus shows the keyboard and hides this row's reply button.
                    replyInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                inputMethodManager.showSoftInput(replyInput, 0);
                                if (mainActivity != null)
                                    mainActivity.setNavigationVisible(false);
                                holder.replyButton.setVisibility(View.GONE);
                            } else {
                                inputMethodManager.hideSoftInputFromWindow(replyInput.getWindowToken(), 0);
                                holder.replyButton.setVisibility(View.VISIBLE);
                                replyInput.setText("");
                                replyInput.setHint("");
                                replyInput.setVisibility(View.GONE);
                                keyboardButton.setVisibility(View.GONE);
                                replyLayout.setVisibility(View.GONE);
                                sendButton.setVisibility(View.GONE);
                                if (mainActivity != null)
                                    mainActivity.setNavigationVisible(true);
                            }
                        }
                    });
                    // The keyboard button swaps the soft keyboard for the reply panel.
                    keyboardButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            replyLayout.setVisibility(View.VISIBLE);
                            inputMethodManager.hideSoftInputFromWindow(replyInput.getWindowToken(), 0);
                        }
                    });
                    replyInput.setHint("回复:" + replyTarget[1]);
                    replyInput.setSelection(replyInput.getText().length());
                    // Requested last, after the listeners and hint are in place, so the focus
                    // listener sees the final state.
                    replyInput.requestFocus();
                }
            });
        }

        // The reply button works as a toggle. If the input is already visible, clearing focus runs
        // the focus listener, which hides everything. Otherwise the controls open for a plain
        // comment, so replyTarget is reset to null.
        holder.replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (replyInput.isShown()) {
                    replyInput.clearFocus();
                } else {
                    holder.replyButton.setVisibility(View.GONE);
                    replyInput.setVisibility(View.VISIBLE);
                    replyTarget = null;
                    keyboardButton.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.VISIBLE);
                    sendButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendComment(post, isLike);
                        }
                    });
                    replyInput.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            replyLayout.setVisibility(View.GONE);
                            return false;
                        }
                    });
                    replyInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                inputMethodManager.showSoftInput(replyInput, 0);
                                if (mainActivity != null)
                                    mainActivity.setNavigationVisible(false);
                            } else {
                                inputMethodManager.hideSoftInputFromWindow(replyInput.getWindowToken(), 0);
                                holder.replyButton.setVisibility(View.VISIBLE);
                                replyInput.setText("");
                                replyInput.setVisibility(View.GONE);
                                keyboardButton.setVisibility(View.GONE);
                                sendButton.setVisibility(View.GONE);
                                replyLayout.setVisibility(View.GONE);
                                if (mainActivity != null)
                                    mainActivity.setNavigationVisible(true);
                            }
                        }
                    });

                    replyInput.requestFocus();
                    keyboardButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            replyLayout.setVisibility(View.VISIBLE);
                            inputMethodManager.hideSoftInputFromWindow(replyInput.getWindowToken(), 0);
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the post text capped at three lines with an expand toggle. It then lays out the photos
     * in rows of up to three.
     */
    private void bindContent(int position, final PostsBean post, ViewHolder holder) {
        if (post.content != null) {
            holder.content.setVisibility(View.VISIBLE);
            holder.content.setText(post.content);
            holder.showMoreContent.setVisibility(View.VISIBLE);
        } else {
            holder.content.setVisibility(View.GONE);
            holder.showMoreContent.setVisibility(View.GONE);
        }
        holder.showMoreContent.setText("↓展开");
        holder.content.setMaxLines(3);
        // The toggle is shown only when there is content and the TextView's current layout reports
        // at least three lines.
        if (post.content == null || holder.content.getLineCount() < 3) {
            holder.showMoreContent.setVisibility(View.GONE);
        } else {
            holder.showMoreContent.setVisibility(View.VISIBLE);
        }
        holder.showMoreContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.logForSource(this, holder.showMoreContent.getText().toString());
                if ("↓展开".equals(holder.showMoreContent.getText().toString())) {
                    holder.showMoreContent.setText("↑收起");
                    // Expanding turns off single-line mode to show the full text. Collapsing puts
                    // the three-line cap back.
                    holder.content.setSingleLine(false);
                } else {
                    holder.showMoreContent.setText("↓展开");
                    holder.content.setMaxLines(3);
                }
            }
        });
        //------------photos--------------
        holder.photos.removeAllViews();
        // Photos from a previous use of a recycled row are cleared first. A post with no photos
        // leaves the area empty.
        if (post.photo == null || post.photo.size() <= 0) return;
        // Rows are filled three at a time, and the last row goes to addPhotoRows. For example, 5
        // photos give row 0..2 and then row 3..4. A count above nine matches no case, so no photos
        // are shown.
        switch (post.photo.size()) {
            case 1:
            case 2:
            case 3:
                addPhotoRows(0, position, post, holder);
                break;
            case 4:
            case 5:
            case 6:
                addPhotoRow(0, 3, position, post, holder);
                addPhotoRows(3, position, post, holder);
                break;
            case 7:
            case 8:
            case 9:
                addPhotoRow(0, 3, position, post, holder);
                addPhotoRow(3, 6, position, post, holder);
                addPhotoRows(6, position, post, holder);
                break;
        }
    }

    /**
     * Shows the avatar, nickname and release time. The author's posts screen opens from the header
     * only inside MainActivity. The delete button appears only on the current user's own posts.
     */
    private void bindHeader(final int position, final PostsBean post, ViewHolder holder) {
        x.image().bind(holder.headIcon, post.user_head, BitmapUtils.avatarOptions);
        holder.nickName.setText(post.user_nickname);

        SimpleDateFormat formatter = new SimpleDateFormat ("yyyy年MM月dd日 HH:mm");
        // ctime must be epoch milliseconds as decimal text. Otherwise Long.parseLong throws.
        Date date = new Date(Long.parseLong(post.ctime));
        // Formats into a new buffer, starting at the first field.
        StringBuffer ctime = formatter.format(date, new StringBuffer(),new FieldPosition(0));
        holder.releaseTime.setText(ctime.toString());
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, PersionPostsActivity.class);
                intent.putExtra("userid", post.userid);
                context.startActivity(intent);
            }
        };
        if (mainActivity != null) {
            holder.nickName.setOnClickListener(listener);
            holder.headIcon.setOnClickListener(listener);
        }
        // MyApplication.currentUser and its bizobj must already be set when rows are bound.
        if (MyApplication.currentUser.bizobj.userid.equals(post.userid)) {
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is sent along and comes back in arg1, but the handler removes the
                    // row by album id.
                    HttpApi.deletePosts(context, post.album_id, position, handler);
                }
            });
        } else {
            holder.deleteButton.setVisibility(View.GONE);
            // The listener is cleared so a recycled row does not keep the delete action of a post
            // bound earlier.
            holder.deleteButton.setOnClickListener(null);
        }
    }

    /**
     * Empties the adapter's own list and refreshes the view.
     */
    public void clear() {
        posts.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public Object getItem(int position) {
        return posts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position is used as the id, so ids shift when a post is removed.
        return position;
    }

    /**
     * Reuses convertView when one is given, taking its ViewHolder from the tag. It then rebinds
     * the header, the content and the comments for the post at this position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null)   {
            convertView = View.inflate(context, R.layout.item_posts, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PostsBean post = posts.get(position);
        bindHeader(position, post, holder);
        bindContent(position, post, holder);
        bindComments(position, post, holder);
        return convertView;
    }
}
