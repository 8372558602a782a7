/*
 * Holds one door-open request: the device identifier passed to the transport's connect, the
 * virtual key, the creation time in milliseconds as a string, and a growing list of TimedOperation
 * entries.
 */
package com.dalretec.miaodou.sdk.core.bluetooth.opendoor;

import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import java.util.ArrayList;
import java.util.List;

public class OpenDoorPair {
    private List<TimedOperation> entries = null;
    private String device;
    private MDVirtualKey key;
    private String timestamp;

    public OpenDoorPair(String device, MDVirtualKey key) {
        this.device = device;
        this.key = key;
        entries = new ArrayList<TimedOperation>();
        timestamp = "" + System.currentTimeMillis();
    }

    public String getDevice() {
        return device;
    }

    public void addEntry() {
        entries.add(new TimedOperation());
    }

    public TimedOperation getLastEntry() {
        // Returns the most recently added entry, or null before the first addEntry call.
        return entries != null && entries.size() >= 1 ? entries.get(entries.size() - 1) : null;
    }

    @Override
    public String toString() {
        // Needs a non-null key; with a null key this throws NullPointerException.
        return "OpenDoorPair [device=" + device + ", k=" + key.server_ssid + "]";
    }

}
