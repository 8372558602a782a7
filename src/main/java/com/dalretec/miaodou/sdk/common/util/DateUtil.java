/*
 * Formats a Date with the given SimpleDateFormat pattern. It builds a new formatter on each call,
 * so no non-thread-safe formatter is shared, and Locale.US keeps the digits ASCII.
 */
package com.dalretec.miaodou.sdk.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static final String COMPACT_PATTERN = "yyyyMMddHHmmss";

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
