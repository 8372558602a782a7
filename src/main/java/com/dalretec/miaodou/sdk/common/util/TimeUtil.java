package com.dalretec.miaodou.sdk.common.util;

import android.os.Build;

import java.util.Calendar;

public class TimeUtil {

    public static boolean toastEnabled = true;

    private static String packageName;

    public static void setPackageName(String name) {
        packageName = name;
    }

    /**
     * Prefix of the NRF service broadcasts: the host package name set at init.
     */
    public static String getBroadcastTag() {
        return packageName;
    }

    public static String format(Calendar calendar) {
        return DateUtil.format(calendar.getTime(), DateUtil.DEFAULT_PATTERN);
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }
}
