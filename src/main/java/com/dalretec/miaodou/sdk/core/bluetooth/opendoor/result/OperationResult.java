/*
 * Holds the outcome of one SPP session: a code, a message and the OpenDoorPair involved. code is a
 * public field with no getter, read directly, while message and pair are read through getters and
 * stay exactly as passed, including null.
 */
package com.dalretec.miaodou.sdk.core.bluetooth.opendoor.result;

import com.dalretec.miaodou.sdk.core.bluetooth.opendoor.OpenDoorPair;

/**
 * End of one SPP session, posted by BluetoothService as what 9999999.
 */
public class OperationResult {

    public int code;
    private String message;
    private OpenDoorPair pair;

    public OperationResult(int code, String message, OpenDoorPair pair) {
        this.code = code;
        this.message = message;
        this.pair = pair;
    }

    public OpenDoorPair getPair() {
        return pair;
    }

    public String getMessage() {
        return message;
    }
}
