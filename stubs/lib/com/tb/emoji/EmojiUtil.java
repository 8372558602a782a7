// Stand-in for the emoji panel library (com.tb.emoji): the small emoji set, and text helpers that show
// bracket codes as their emoji and build the coloured "name: text" lines of comments and replies.
package com.tb.emoji;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class EmojiUtil {
    private static final int NAME_COLOR = 0xFF3F6FB5;

    static final List<Emoji> EMOJIS = Arrays.asList(
            new Emoji("[smile]", "\uD83D\uDE04"),
            new Emoji("[laugh]", "\uD83D\uDE02"),
            new Emoji("[wink]", "\uD83D\uDE09"),
            new Emoji("[love]", "\uD83D\uDE0D"),
            new Emoji("[cry]", "\uD83D\uDE22"),
            new Emoji("[angry]", "\uD83D\uDE20"),
            new Emoji("[good]", "\uD83D\uDC4D"),
            new Emoji("[rose]", "\uD83C\uDF39"));

    /**
     * Sets the text on the view with every known bracket code replaced by its emoji; other spans stay.
     */
    public static void showEmojiText(TextView textView, CharSequence text, Context context) throws IOException {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        for (Emoji emoji : EMOJIS) {
            String code = emoji.getContent();
            int index = builder.toString().indexOf(code);
            while (index >= 0) {
                builder.replace(index, index + code.length(), emoji.getFace());
                index = builder.toString().indexOf(code, index + emoji.getFace().length());
            }
        }
        textView.setText(builder);
    }

    public static SpannableStringBuilder buildReplyText(String from, String to, String content) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        appendName(builder, from);
        builder.append("回复");
        appendName(builder, to);
        return builder.append(": ").append(content);
    }

    public static SpannableStringBuilder buildCommentText(String from, String content) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        appendName(builder, from);
        return builder.append(": ").append(content);
    }

    private static void appendName(SpannableStringBuilder builder, String name) {
        int start = builder.length();
        builder.append(name);
        builder.setSpan(new ForegroundColorSpan(NAME_COLOR), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
