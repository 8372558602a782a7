// Stand-in for the emoji panel library (com.tb.emoji): a panel (layout built in code) with a small grid
// of emoji and a delete key. A tap hands the emoji, or the delete, to the host activity, which must
// implement OnEmojiClickListener.
package com.tb.emoji;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

/**
 * Builds a five-column grid holding the eight emoji of EmojiUtil.EMOJIS followed by a delete key,
 * each at least 48 dp square. onAttach casts the context to the listener, so attaching to a host
 * that does not implement it throws ClassCastException right away.
 */
public class FaceFragment extends Fragment {
    private static final int COLUMNS = 5;

    public interface OnEmojiClickListener {
        void onEmojiClick(Emoji emoji);

        void onEmojiDelete();
    }

    private OnEmojiClickListener listener;

    public static FaceFragment newInstance() {
        return new FaceFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (OnEmojiClickListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(COLUMNS);
        for (final Emoji emoji : EmojiUtil.EMOJIS) {
            grid.addView(makeKey(context, emoji.getFace(), emoji.getContent(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onEmojiClick(emoji);
                }
            }));
        }
        grid.addView(makeKey(context, "\u232B", "delete", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEmojiDelete();
            }
        }));
        return grid;
    }

    private TextView makeKey(Context context, String text, String description, View.OnClickListener onClick) {
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        TextView key = new TextView(context);
        key.setText(text);
        key.setContentDescription(description);
        key.setTextSize(24);
        key.setGravity(Gravity.CENTER);
        key.setMinimumWidth(size);
        key.setMinimumHeight(size);
        key.setOnClickListener(onClick);
        return key;
    }
}
