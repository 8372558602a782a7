/*
 * AES-encrypts and decrypts strings. encrypt turns UTF-8 text into upper-case hex through
 * AppUtil.bytesToHex, and decrypt reverses this through hexToBytes. Both share aes, which
 * CryptoUtil also calls with its own Base64 framing.
 */
package com.dalretec.miaodou.sdk.common.util;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the string cipher of the door-key native library: AES/ECB/PKCS5Padding, AES key =
 * the 16 bytes of MD5(key as UTF-8), cipher text as upper-case hex.
 */
public class NativeCryptUtil {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encrypt(String key, String plain) {
        return AppUtil.bytesToHex(aes(Cipher.ENCRYPT_MODE, key, plain.getBytes(UTF8)));
    }

    public static String decrypt(String key, String cipherHex) {
        return new String(aes(Cipher.DECRYPT_MODE, key, hexToBytes(cipherHex)), UTF8);
    }

    static byte[] aes(int mode, String key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(CryptoUtil2.md5(key), "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // A wrong key or bad padding on decrypt comes out as an unchecked
            // IllegalArgumentException, so callers need no throws clause.
            throw new IllegalArgumentException(e);
        }
    }

    private static byte[] hexToBytes(String hex) {
        // An odd-length string drops its last digit: "ABC" gives the single byte 0xAB. A pair that
        // is not hex throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
