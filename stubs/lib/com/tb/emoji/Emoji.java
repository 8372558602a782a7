// Stand-in for the emoji panel library (com.tb.emoji): one emoji, written in text as a bracket code such
// as "[smile]" (its content) and drawn as the matching Unicode character (its face).
package com.tb.emoji;

public class Emoji {
    private final String content;
    private final String face;

    public Emoji(String content, String face) {
        this.content = content;
        this.face = face;
    }

    public String getContent() {
        return content;
    }

    public String getFace() {
        return face;
    }
}
