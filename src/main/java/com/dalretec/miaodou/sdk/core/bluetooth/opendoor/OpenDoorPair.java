package com.dalretec.miaodou.sdk.core.bluetooth.opendoor;

import java.util.ArrayList;
import java.util.List;

public class OpenDoorPair {
    private List<TimedOperation> entries = null;
    private String device;
    private com.dalretec.miaodou.sdk.core.model.MDVirtualKey k;
    private String timestamp;

    public OpenDoorPair(String device, com.dalretec.miaodou.sdk.core.model.MDVirtualKey k) {
        this.device = device;
        this.k = k;
        entries = new ArrayList<TimedOperation>();
        timestamp = "" + System.currentTimeMillis();
    }

    public String getDevice() {
        return device;
    }

    public void addEntry() {
        TimedOperation t = new TimedOperation();
        entries.add(t);
    }

    public TimedOperation getLastEntry() {
        return entries != null && entries.size() >= 1 ? entries.get(entries.size() - 1) : null;
    }

    @Override
    public String toString() {
        return "OpenDoorPair [device=" + device + ", k=" + k.server_ssid + "]";
    }

}
