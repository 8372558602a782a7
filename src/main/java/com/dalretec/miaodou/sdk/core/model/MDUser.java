/*
 * Keeps the signed-in user's server response encrypted in shared preferences and exposes it as an
 * MDUser. cacheMDUserInfo stores a successful response, or clears it when given null, and in both
 * cases drops the in-memory copy. getUserInfo then lazily decrypts the stored JSON, parses it with
 * parseMDUser and keeps the result in a static field until the next cache call. The encryption key
 * is created once and kept in its own preference entry, so later writes reuse it.
 */
package com.dalretec.miaodou.sdk.core.model;

import android.content.Context;
import android.text.TextUtils;

import com.dalretec.miaodou.sdk.common.util.AppUtil;
import com.dalretec.miaodou.sdk.common.util.DateUtil;
import com.dalretec.miaodou.sdk.common.util.NativeCryptUtil;
import com.dalretec.miaodou.sdk.common.util.SharedPrefsUtil;
import com.dalretec.miaodou.sdk.core.protocol.MDNativeKeyUtil;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * md_user information operation
 */

public class MDUser implements Serializable{
    private static final long serialVersionUID = -9074516287065236255L;

    private String addTime;
    private String updateTime;
    private String userId;
    private String phoneNumber;
    private String deviceToken;
    private String userToken;

    /**
     * Shared across threads through volatile. Null means either not loaded yet or no valid stored
     * user, and in both cases getUserInfo reads preferences again.
     */
    private static volatile MDUser mCurrentUser = null;
    private static final String PREFS_USER_INFO = "md_user_info";
    private static final String PREFS_USER_INFO_KEY = "md_user_info_key";


    public static void cacheMDUserInfo(Context context, JSONObject json) {
        // A null json clears memory and the stored data but keeps the stored key for later writes.
        if (null == json) {
            mCurrentUser = null;
            SharedPrefsUtil.putString(context, PREFS_USER_INFO,
                    "");
            return;
        }

        JSONObject status = AppUtil.getJSONObject(json, "status");
        int errorCode = AppUtil.getInt(status, "error_code", -1);

        // A nonzero error_code, or a missing one that reads as -1, leaves both the in-memory user
        // and preferences untouched.
        if (errorCode == 0) {
            // The user in memory is dropped, so getUserInfo reads the new one.
            mCurrentUser = null;
            String encryptKey = SharedPrefsUtil.getString(context,
                    PREFS_USER_INFO_KEY, "");
            // The key is generated only on the first successful write and then reused, so data
            // written earlier stays readable with the same key.
            if (TextUtils.isEmpty(encryptKey)) {
                encryptKey = MDNativeKeyUtil.generateKey()
                        + DateUtil.format(new Date(), DateUtil.DEFAULT_PATTERN);
                SharedPrefsUtil.putString(context, PREFS_USER_INFO_KEY,
                        encryptKey);
            }
            // The whole response, status included, is stored. This is why parseMDUser checks
            // error_code again after decrypting.
            SharedPrefsUtil.putString(
                    context,
                    PREFS_USER_INFO,
                    NativeCryptUtil
                            .encrypt(encryptKey, json.toString()));
        }
    }

    public static MDUser getUserInfo(Context context) {
        if (mCurrentUser != null) {
            return mCurrentUser;
        }
        String encryptKey = SharedPrefsUtil.getString(context,
                PREFS_USER_INFO_KEY, "");
        String encryptJson = SharedPrefsUtil.getString(context,
                PREFS_USER_INFO, "");
        // An empty entry, as written by a null cacheMDUserInfo call, is treated as no user.
        if (TextUtils.isEmpty(encryptKey) || TextUtils.isEmpty(encryptJson)) {
            mCurrentUser = null;
            return mCurrentUser;
        }
        try {
            JSONObject json = new JSONObject(NativeCryptUtil.decrypt(encryptKey, encryptJson));
            mCurrentUser = parseMDUser(json);
            return mCurrentUser;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mCurrentUser;
    }


    /**
     * Returns null unless status.error_code is 0. User fields come from bizobj, with updateTime
     * read from the key upadte_time as it stands.
     */
    private static MDUser parseMDUser(JSONObject json) {
        JSONObject jStatus = AppUtil.getJSONObject(json, "status");
        int errorCode = AppUtil.getInt(jStatus, "error_code", -1);
        if (errorCode == 0) {
            JSONObject userInfo = AppUtil.getJSONObject(json, "bizobj");
            MDUser user = new MDUser();
            user.userId = AppUtil.getString(userInfo, "user_id");
            user.phoneNumber = AppUtil.getString(userInfo, "mobile");
            user.deviceToken = AppUtil.getString(userInfo, "mac");
            user.addTime = AppUtil.getString(userInfo, "add_time");
            user.updateTime = AppUtil.getString(userInfo, "upadte_time");
            user.userToken = AppUtil.getString(userInfo, "token");
            return user;
        } else {
            return null;
        }
    }

    public String getAddTime() {
        return addTime;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }


    public String getUpdateTime() {
        return updateTime;
    }

    public String getUserId() {
        return userId;
    }


    public String getUserToken() {
        return userToken;
    }
}
