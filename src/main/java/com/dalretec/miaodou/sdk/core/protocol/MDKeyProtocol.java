package com.dalretec.miaodou.sdk.core.protocol;

import com.dalretec.miaodou.sdk.common.util.CryptoUtil2;
import com.dalretec.miaodou.sdk.common.util.MiaodLog;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import java.nio.charset.Charset;

/**
 * Open-door packet of this build (a door-lock stand-in reads it from here).
 *
 * Request, buildPacket(key): CryptoUtil2.encrypt(key.dataPassword, text), i.e. AES/ECB/NoPadding
 * with AES key MD5(dataPassword as UTF-8) over the ASCII text
 *     "B8C1" + "24" + LL + id2 + LL + time + LL + server_id + "76B7"
 * padded with zero bytes to a multiple of 16. LL is two upper-case hex digits, the byte length of
 * the field after it. id2 = key.id2 (MDVirtualKey.getID2: 8 characters, or "" when the id is not
 * 8 decimal digits or time is not 8 characters), time = key.time (yyyyMMdd), server_id = key.server_id
 * (decrypted field 3 of the key data); a null field counts as "". The bytes are the same for the
 * same key every time.
 * Framing (PacketBuilder): SPP (type 3) "A8D3" + packet + "95B4"; BLE (types 4, 5, 6) one write per
 * 16-byte block i: "DA" + block + i as two lower-case hex digits, "FF" for the last block.
 *
 * Response: one 16-byte block, encrypted the same way, whose text is "B8C1" + status + "76B7"
 * followed by zero bytes. status: '0' opened, '2' refused, any other character another failure.
 * The lock frames it as "A8D3" + block + "95B4" (SPP, in one write) or sends one notification
 * "DA" + block + "FF" (BLE). parseResponse returns the status, or "" when the bytes do not decrypt
 * to that form.
 */
public class MDKeyProtocol {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static MDKeyProtocol instance;

    public static synchronized MDKeyProtocol getInstance() {
        if (instance == null) {
            instance = new MDKeyProtocol();
        }
        return instance;
    }

    public byte[] buildPacket(MDVirtualKey key) {
        String text = "B8C1" + "24" + field(key.id2) + field(key.time) + field(key.server_id) + "76B7";
        try {
            return CryptoUtil2.encrypt(valueOf(key.dataPassword), text.getBytes(UTF8));
        } catch (Exception e) {
            MiaodLog.error("MDKeyProtocol", "Build packet failed: " + e);
            return null;
        }
    }

    public String parseResponse(byte[] data, MDVirtualKey key) {
        try {
            String text = new String(CryptoUtil2.decrypt(valueOf(key.dataPassword), data), UTF8);
            if (text.startsWith("B8C1") && text.startsWith("76B7", 5)) {
                return text.substring(4, 5);
            }
        } catch (Exception e) {
            MiaodLog.error("MDKeyProtocol", "Parse response failed: " + e);
        }
        return "";
    }

    /**
     * The link is dropped after every successful open.
     */
    public boolean shouldDisconnect() {
        return true;
    }

    private static String field(String value) {
        String s = valueOf(value);
        return String.format("%02X", s.getBytes(UTF8).length) + s;
    }

    private static String valueOf(String value) {
        return value == null ? "" : value;
    }
}
