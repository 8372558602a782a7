package com.dalretec.miaodou.sdk.core.protocol;

import com.dalretec.miaodou.sdk.common.util.AppUtil;
import com.dalretec.miaodou.sdk.common.util.ByteUtil;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import java.util.UUID;

/**
 * Stand-in for the key helpers of the door-key native library.
 */
public class MDNativeKeyUtil {

    /**
     * True when the key is marked invalid or its validity day (time, yyyyMMdd) is past.
     */
    public static boolean isInvalid(MDVirtualKey key) {
        return key.invalid || (AppUtil.isNotEmpty(key.time) && ByteUtil.isExpired(key));
    }

    /**
     * A new random key string (32 hex digits).
     */
    public static String generateKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Number of '0's MDVirtualKey.getDBKey appends: the id is padded to 16 characters.
     */
    public static int getKeyLength(String id) {
        return id.length() < 16 ? 16 - id.length() : 0;
    }
}
