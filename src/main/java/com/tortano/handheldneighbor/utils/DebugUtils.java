/*
 * Keeps debug statistics in static fields and copies them to and from SharedPreferences under
 * fixed keys.
 */
package com.tortano.handheldneighbor.utils;

import android.content.SharedPreferences;

/**
 * 调试功能的辅助类
 */
public class DebugUtils {
    public static boolean enabled = false;

    //统计数据
    public static int allCount;
    public static int successfulCount;
    public static float successRate;


    /**
     * apply writes in the background, using the values as they are at the moment of this call.
     */
    public static void saveDebugStats(SharedPreferences preferences) {
        preferences.edit()
                .putInt("debug_all_count", allCount)
                .putInt("debug_successful_count", successfulCount)
                .putFloat("debug_success_rote", successRate)
                .apply();
    }

    public static void loadDebugStats(SharedPreferences preferences) {
        // Missing keys load as zero, so on a first run every counter starts at 0 and the rate at
        // 0.0.
        allCount = preferences.getInt("debug_all_count", 0);
        successfulCount = preferences.getInt("debug_successful_count", 0);
        successRate = preferences.getFloat("debug_success_rote", 0.0f);
    }
}
