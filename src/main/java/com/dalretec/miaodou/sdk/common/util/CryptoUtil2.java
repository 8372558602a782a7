package com.dalretec.miaodou.sdk.common.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Block cipher of the open-door packets: AES/ECB/NoPadding, AES key = MD5 of the key string
 * (UTF-8). Data is padded with zero bytes to a multiple of 16 before encryption.
 */
public class CryptoUtil2 {

    public static byte[] encrypt(String key, byte[] data) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE, key).doFinal(Arrays.copyOf(data, (data.length + 15) / 16 * 16));
    }

    public static byte[] decrypt(String key, byte[] data) throws Exception {
        return cipher(Cipher.DECRYPT_MODE, key).doFinal(data);
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(md5(key), "AES"));
        return cipher;
    }

    public static byte[] md5(String s) {
        try {
            return MessageDigest.getInstance("MD5").digest(s.getBytes(Charset.forName("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only ByteUtil.decodeToken, which nothing calls, would use this; no decoder is provided.
     */
    public static String decodeKey(String key) {
        throw new UnsupportedOperationException("decodeKey is not available");
    }
}
