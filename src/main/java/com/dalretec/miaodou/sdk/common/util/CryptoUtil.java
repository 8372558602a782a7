package com.dalretec.miaodou.sdk.common.util;

import android.util.Base64;

import javax.crypto.Cipher;

/**
 * Cipher of the uploaded SDK logs: NativeCryptUtil's AES with a fixed key string, Base64 output.
 */
public class CryptoUtil {

    private static final String KEY = "miaodou-sdk-log";

    public static String encrypt(String plain) throws Exception {
        return Base64.encodeToString(NativeCryptUtil.aes(Cipher.ENCRYPT_MODE, KEY, plain.getBytes("UTF-8")),
                Base64.NO_WRAP);
    }

    public static String decrypt(String cipher) throws Exception {
        return new String(NativeCryptUtil.aes(Cipher.DECRYPT_MODE, KEY, Base64.decode(cipher, Base64.NO_WRAP)), "UTF-8");
    }
}
