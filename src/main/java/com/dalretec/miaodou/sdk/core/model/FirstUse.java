/*
 * Builds a one-off record describing the host app, the device and the OS for the given app key.
 * createFirstRecord fills each field through the setters. It prefers the host package name and its
 * version name, and keeps the SDK's own package literal and jar version when the package lookup
 * throws. Any other failure, such as reading the device ID, makes it return null instead of a
 * partial record.
 */
package com.dalretec.miaodou.sdk.core.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.common.util.MiaodLog;

/**
 * 用于记录只适用首次使用的记录,app_key
 */
public class FirstUse {

    String app_code;
    String device_code;
    String device_model;
    String os_type;
    String os_version;
    String app_version;
    String app_key;

    public static FirstUse createFirstRecord(Context context, String appKey) {

        try {

            // getSystemService can return null on devices without telephony. The later getDeviceId
            // call would then throw, and the outer catch turns that into a null result.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            String app_code = "com.dalretec.miaodou.sdk";
            String app_version = MiaodouKeyAgent.JAR_VERSION;
            // A failure here only sets app_version back to the jar version. When getPackageInfo
            // throws, app_code keeps the SDK literal.
            try {
                final PackageInfo info =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                if (null != info) {
                    app_code = context.getPackageName();
                    MiaodLog.info("FirstUse", info.toString());
                    // versionName can be null if the host app declares none, and that null is
                    // stored as is.
                    app_version = info.versionName;
                }
            } catch (Exception e) {
                MiaodLog.error("FirstUse", "Read Permisson denied");
                app_version = MiaodouKeyAgent.JAR_VERSION;
            }

            FirstUse useStat = new FirstUse();
            useStat.setApp_code(app_code);
            // On current Android versions getDeviceId needs the phone-state permission and throws
            // SecurityException without it. The outer catch then makes the whole method return
            // null.
            useStat.setDevice_code(tm.getDeviceId());
            useStat.setDevice_model(Build.MODEL);
            // os_type is always the string "1"; 1 + "" converts the int to text.
            useStat.setOs_type(1 + "");
            useStat.setOs_version(Build.VERSION.RELEASE);
            useStat.setApp_version(app_version);
            useStat.setApp_key(appKey);
            return useStat;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    public String getApp_code() {
        return app_code;
    }

    public void setApp_code(String app_code) {
        this.app_code = app_code;
    }

    public String getApp_key() {
        return app_key;
    }

    public void setApp_key(String app_key) {
        this.app_key = app_key;
    }

    public String getApp_version() {
        return app_version;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    public String getDevice_code() {
        return device_code;
    }

    public void setDevice_code(String device_code) {
        this.device_code = device_code;
    }

    public String getDevice_model() {
        return device_model;
    }

    public void setDevice_model(String device_model) {
        this.device_model = device_model;
    }

    public String getOs_type() {
        return os_type;
    }

    public void setOs_type(String os_type) {
        this.os_type = os_type;
    }

    public String getOs_version() {
        return os_version;
    }

    public void setOs_version(String os_version) {
        this.os_version = os_version;
    }
}
