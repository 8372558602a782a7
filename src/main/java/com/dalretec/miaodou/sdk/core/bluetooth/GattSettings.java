package com.dalretec.miaodou.sdk.core.bluetooth;

public class GattSettings {

    private static final long WRITE_DELAY_MS = 100;

    private static boolean notReCreateGatt = false;

    /**
     * Pause before writing on a fresh SPP link, and between BLE blocks written without response.
     */
    public static long getWriteDelay() {
        return WRITE_DELAY_MS;
    }

    public static boolean isNotReCreateGatt() {
        return notReCreateGatt;
    }

    public static void setNotReCreateGatt(boolean value) {
        notReCreateGatt = value;
    }
}
