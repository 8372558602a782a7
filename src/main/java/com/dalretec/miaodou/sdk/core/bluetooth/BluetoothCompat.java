package com.dalretec.miaodou.sdk.core.bluetooth;

import android.os.Build;

/**
 * Which RFCOMM socket BluetoothService opens for the SPP locks.
 */
public class BluetoothCompat {

    /**
     * The hidden createInsecureRfcommSocket(int) is needed only before API 10, which lacks the
     * public insecure variant.
     */
    public static boolean useReflectedSocket() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1;
    }

    /**
     * The standard secure SPP socket (createRfcommSocketToServiceRecord).
     */
    public static boolean useSecureSocket() {
        return true;
    }
}
