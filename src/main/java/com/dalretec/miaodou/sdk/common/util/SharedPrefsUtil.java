/*
 * Stores and reads strings in the private "sdk_prefs" preferences file.
 */
package com.dalretec.miaodou.sdk.common.util;

import android.content.Context;

public class SharedPrefsUtil {

    private static final String PREFS_NAME = "sdk_prefs";

    public static void putString(Context context, String key, String value) {
        // commit writes to disk synchronously, so the value is persisted by the time putString
        // returns.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static String getString(Context context, String key, String defValue) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }
}
