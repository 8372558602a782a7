/*
 * Writes log lines at error level only while the static debug flag is true, and it defaults to
 * false.
 */
package com.tortano.handheldneighbor.utils;

import android.util.Log;

/**
 * 打印日志方便调试的辅助类
 */
public class LogUtils {

    /**
     * 是否打印日志
     */
    public static boolean debug = false;

    /**
     * 打印日志，会显示到源的完整类名
     */
    public static void logForSource(Object object, String msg) {
        if (debug) {
            // Prefixes the caller's full class name, separated from the message by a tab.
            Log.e("Zhang:", object.getClass().getName() + "\t" + msg);
        }
    }

    /**
     * 打印日志
     */
    public static void logMessage(String msg) {
        if (debug) {
            Log.e("Zhang", msg);
        }
    }

}
