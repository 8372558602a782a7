/*
 * An adapter with Integer.MAX_VALUE rows maps each row number back onto the posts by taking it
 * modulo the row count, which is half the number of posts rounded up. A Handler message, re-posted
 * every 3000 ms while autoScrolling is true, calls setSelection with a counter that keeps growing.
 * setAutoScrollDate and attachment to a window start that chain, and detachment clears it. Each
 * row's two text views open PostsDetailsActivity with the tapped post's jump_id.
 */
package com.tortano.handheldneighbor.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.bean.TopPosts;
import com.tortano.handheldneighbor.ui.PostsDetailsActivity;

import java.util.List;

/**
 * List that shows two posts per row, repeats rows without end, and moves to the next row every 3
 * seconds while it is in a window.
 */
public class TopPostListView extends ListView {

    /**
     * Set by setAutoScrollDate; while it is null, attaching to a window does not start the ticker.
     */
    private List<TopPosts> posts;

    boolean autoScrolling = true;
    /**
     * Next row to select. It is never reset, which works because the adapter folds any row number
     * back onto the posts.
     */
    int position = 0;
    Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    if (autoScrolling) {
                        // Selects the current value and then increments it, so the first tick
                        // shows row 0, the next row 1, and so on.
                        setSelection(position++);

                        scrollHandler.removeMessages(0);
                        scrollHandler.sendEmptyMessageDelayed(0, 3000);
                    }
                    break;
            }
        }
    };

    private void startAutoScroll() {
        autoScrolling = true;

        // The first advance comes 3000 ms after this call.
        scrollHandler.sendEmptyMessageDelayed(0, 3000);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (posts != null) {
            startAutoScroll();
        }
    }

    /**
     * The ticker stops when the view leaves its window, as when the screen closes, and starts again
     * when it comes back.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        autoScrolling = false;
        scrollHandler.removeMessages(0);
    }

    public void setAutoScrollDate(List<TopPosts> endlessPosts) {
        this.posts = endlessPosts;

        // The adapter is attached only when there are posts, because its modulo divides by a row
        // count derived from posts.size().
        if (this.posts.size() > 0) {
            setAdapter(postsAdapter);
        }

        startAutoScroll();
    }

    float lastTouchX = 0;

    public TopPostListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TopPostListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopPostListView(Context context) {
        super(context);
    }

    BaseAdapter postsAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // A huge row count, so the list scrolls as if it had no end.
            return Integer.MAX_VALUE;
        }

        @Override
        public Object getItem(int position) {
            // Operator order makes this (position % rows) * 2, the index of the row's left post.
            // For example, 5 posts give 3 rows, and position 7 maps to 1 * 2 = 2.
            position = position % (posts.size() % 2 == 0 ? posts.size() / 2 : posts.size() / 2 + 1) * 2;

            return posts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // With 5 posts, row 2 gives leftIndex 4 and rightIndex 5, which the check below turns
            // into 0.
            int leftIndex = position % (posts.size() % 2 == 0 ? posts.size() / 2 : posts.size() / 2 + 1) * 2;
            int rightIndex = leftIndex + 1;

            //posts的数量为单数时，最后一行的第二项取第一条
            if (rightIndex == posts.size()) {
                rightIndex = 0;
            }

            ViewHolder holder = null;
            // Inflates and tags a new row only when there is no recycled view to reuse.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_top_posts, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final TopPosts leftPost = posts.get(leftIndex);
            final TopPosts rightPost = posts.get(rightIndex);

            holder.leftText.setText(leftPost.content);
            // Listeners are rebuilt on every bind, so a recycled row opens the posts it currently
            // shows.
            holder.leftText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), PostsDetailsActivity.class);
                    intent.putExtra("album_id", leftPost.jump_id);
                    getContext().startActivity(intent);
                }
            });

            holder.rightText.setText(rightPost.content);
            holder.rightText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), PostsDetailsActivity.class);
                    intent.putExtra("album_id", rightPost.jump_id);
                    getContext().startActivity(intent);
                }
            });

            return convertView;
        }
    };


    /**
     * Caches a row's two text views: tv_posts_top holds the left post and tv_posts_bottom the
     * right one.
     */
    public static class ViewHolder {
        public View itemView;
        public TextView leftText;
        public TextView rightText;

        public ViewHolder(View itemView) {
            this.itemView = itemView;

            leftText = (TextView) itemView.findViewById(R.id.tv_posts_top);
            rightText = (TextView) itemView.findViewById(R.id.tv_posts_bottom);
        }
    }

}
