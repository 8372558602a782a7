/*
 * Static helpers: null-tolerant string checks, hex encoding, device and network queries, and a
 * toast gated by TimeUtil.toastEnabled. JSON accessors return a default or null instead of
 * throwing when the object or field is absent.
 */
package com.dalretec.miaodou.sdk.common.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * Two upper-case hex digits per byte; null gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                // Masking with 0xff turns a negative byte into 0 to 255, so the byte 0xF0 prints
                // as "F0".
                sb.append(String.format("%02X", b & 0xff));
            }
        }
        return sb.toString();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both give false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * "AA:BB:CC:DD:EE:FF" with upper-case hex, the form BluetoothAdapter.getRemoteDevice accepts.
     */
    public static boolean isValidAddress(String address) {
        return BluetoothAdapter.checkBluetoothAddress(address);
    }

    public static void showToast(Context context, String msg) {
        if (TimeUtil.toastEnabled) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public static String getPhoneDetail() {
        return Build.MODEL + ",Android " + Build.VERSION.RELEASE;
    }

    public static int getInt(JSONObject json, String name) {
        return getInt(json, name, 0);
    }

    public static int getInt(JSONObject json, String name, int defValue) {
        // optInt also converts numeric strings such as "12"; a missing or non-numeric value gives
        // defValue.
        return json == null ? defValue : json.optInt(name, defValue);
    }

    public static String getString(JSONObject json, String name) {
        // The isNull check makes a missing key and a JSON null both return null; without it,
        // optString would give "" for a missing key and the text "null" for a JSON null.
        return json == null || json.isNull(name) ? null : json.optString(name);
    }

    public static JSONObject getJSONObject(JSONObject json, String name) {
        return json == null ? null : json.optJSONObject(name);
    }

    public static JSONObject getJSONObject(JSONArray array, int index) {
        return array == null ? null : array.optJSONObject(index);
    }

    /**
     * A missing array gives an empty one, since callers loop over it directly.
     */
    public static JSONArray getJSONArray(JSONObject json, String name) {
        JSONArray array = json == null ? null : json.optJSONArray(name);
        return array == null ? new JSONArray() : array;
    }
}
