package com.dalretec.miaodou.sdk.core.bluetooth;

import android.content.Context;
import android.os.Handler;

import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

/**
 * Starts BluetoothScanner scans; the result reaches the handler as what 1001 (obj = the matched
 * key) or 1002 (nothing found).
 */
public class KeyController {

    private static KeyController instance;

    private Context context;

    private KeyController(Context context) {
        this.context = context;
    }

    public static KeyController getInstance(Context context) {
        if (instance == null) {
            instance = new KeyController(context);
        }
        return instance;
    }

    /**
     * Scans for a device matching the given key only.
     */
    public void startKeyScan(Handler handler, MDVirtualKey key) {
        BluetoothScanner.getInstance(context).startKeyScan(handler, key);
    }

    /**
     * Scans for a device matching any key in MiaodouKeyAgent.keyList.
     */
    public void startScan(Handler handler) {
        BluetoothScanner.getInstance(context).startScan(handler);
    }
}
