/*
 * Holds a door key as received from the server and derives identifiers from it. parseKeyList turns
 * the bizobj array into keys, keeping only entries whose user_id matches the given user. getDBKey
 * pads an id for local storage. getID2 converts the decimal id to a hex serial, checks that the
 * serial and time are each eight characters, and hashes the pair into an eight-character string.
 */
package com.dalretec.miaodou.sdk.core.model;

import com.dalretec.miaodou.sdk.common.util.AppUtil;
import com.dalretec.miaodou.sdk.common.util.CryptoUtil2;
import com.dalretec.miaodou.sdk.common.util.MiaodLog;
import com.dalretec.miaodou.sdk.core.protocol.MDNativeKeyUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 虚拟钥匙
 *
 */
public class MDVirtualKey implements Serializable {
    public static final String TAG = "MDVirtualKey";

    private static final long serialVersionUID = 8933115158454682238L;
    public static final int BLE_TYPE_NONE = 0;
    public static final int BLE_TYPE_CJ = 3;
    public static final int BLE_TYPE_NRF_C = 4;
    public static final int BLE_TYPE_CSR = 5;
    public static final int BLE_TYPE_NRF_H = 6;


    public int type;

    public String dataPassword;
    public String userId;
    public String id;
    public String time;
    public String server_id;
    public String server_ssid;

    public String id2;
    public String name;
    public String address;
    public String community;
    public String open_password2;
    public String pid;
    public String appPackage;
    public String appKey;
    public boolean isChecked;
    public boolean invalid = false;

    // 无密码开门
    public boolean openNoPassword = true;

    /**
     * 获取本地数据库存放钥匙id
     */
    public static String getDBKey(String id) {
        // substring throws if keyLength is negative or longer than this literal, so the padding
        // can never exceed its length.
        String zeros = "0000000000000000000000000000000000000000000000000";
        int keyLength = MDNativeKeyUtil.getKeyLength(id);
        return id + zeros.substring(0, keyLength);
    }

    /**
     * Example: "12345678" becomes hex "bc614e", which is left-padded with two zeros to "00bc614e"
     * and upper-cased to "00BC614E". When padding succeeds, the result has the same length as id.
     * If parsing or padding throws, for instance for a non-numeric id or one outside int range,
     * the untouched "00000000" is returned.
     */
    private static String makeHexId(String id) {
        int size = id.length();

        String hexStr = "00000000";

        try {
            int numericId = Integer.valueOf(id);
            String newId = Integer.toHexString(numericId);
            // pad the hex form to the length of the decimal id
            hexStr = hexStr.substring(0, size - newId.length());
            hexStr += newId;
            hexStr = hexStr.toUpperCase();
        } catch (Exception e) {
        }
        return hexStr;
    }

    /**
     * userId must be non-null, since equals is called on it. userId, community, appPackage and
     * appKey are not set here and stay null unless assigned after parsing.
     */
    public static List<MDVirtualKey> parseKeyList(String userId,
                                                  JSONObject jKeys) {
        List<MDVirtualKey> keys = new ArrayList<>();

        JSONArray array = AppUtil.getJSONArray(jKeys, "bizobj");
        for (int index = 0; index < array.length(); index++) {
            JSONObject object = AppUtil.getJSONObject(array, index);
            MiaodLog.info(TAG, "Get Json array form server");
            String keyUserId = AppUtil.getString(object, "user_id");
            if (!userId.equals(keyUserId)) {
                continue;
            }

            MDVirtualKey key = new MDVirtualKey();
            key.id = AppUtil.getString(object, "serial_num");
            key.time = AppUtil.getString(object, "validity");
            key.server_ssid = AppUtil.getString(object, "ssid");
            // server_id is filled from lock_validity. OpenDoorInfo later reports it as sn.
            key.server_id = AppUtil.getString(object, "lock_validity");
            key.dataPassword = AppUtil.getString(object, "private_key");

            key.id2 = AppUtil.getString(object, "serial_nums");
            key.address = AppUtil.getString(object, "mac");
            key.open_password2 = AppUtil.getString(object, "open_pwd");
            key.name = AppUtil.getString(object, "lock_name");

            key.pid = AppUtil.getString(object, "pid");

            key.type = AppUtil.getInt(object, "key_type");
            // Only a status of exactly 1 marks the key invalid; any other value leaves it valid.
            key.invalid = AppUtil.getInt(object, "status") == 1;

            keys.add(key);
        }
        return keys;
    }

    /**
     * Stand-in for the door-key native library: the first 8 characters of the upper-case hex
     * MD5 of privateKey + timeStr, as ASCII bytes.
     */
    private byte[] getNativeID2(String privateKey, String timeStr) {
        return AppUtil.bytesToHex(CryptoUtil2.md5(privateKey + timeStr)).substring(0, 8).getBytes();
    }

    /**
     * Returns "" unless the hex serial and time are both exactly 8 chars and getNativeID2
     * returns bytes. The bytes are decoded with the platform default charset.
     */
    public String getID2() {
        // The hex serial, not dataPassword, is what gets passed as privateKey to getNativeID2. For
        // id "12345678" and an 8-character time, "00BC614E" followed by the time is hashed.
        String serial = makeHexId(id);
        if (AppUtil.isNotEmpty(serial) && serial.length() == 8
                && AppUtil.isNotEmpty(time)) {
            if (time.length() != 8) {
                return "";
            }
            byte[] id2Bytes = getNativeID2(serial, time);
            if (id2Bytes != null) {
                return new String(id2Bytes);
            }
        }
        return "";
    }
}
