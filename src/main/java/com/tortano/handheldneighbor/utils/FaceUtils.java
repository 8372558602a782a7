/*
 * Defines two pairs of text delimiters as string constants, one pair angle-bracketed, one
 * square-bracketed.
 */
package com.tortano.handheldneighbor.utils;

/**
 * 表情辅助类
 */
public class FaceUtils {
    public static final String FACE_TEXT_PREFIX = "<:";
    public static final String FACE_TEXT_SUFFIX = ":>";
    public static final String FACE_TEXT_LEFT = "[:";
    public static final String FACE_TEXT_RIGHT = ":]";
}
