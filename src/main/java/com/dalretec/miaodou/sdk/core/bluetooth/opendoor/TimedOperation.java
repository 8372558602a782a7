package com.dalretec.miaodou.sdk.core.bluetooth.opendoor;

/**
 * One SPP open attempt: its start (System.nanoTime), result message and elapsed milliseconds.
 */
public class TimedOperation {

    private long startTime;
    private String result;
    private String elapsed;

    public TimedOperation() {
        startTime = System.nanoTime();
    }

    public long getStartTime() {
        return startTime;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setElapsed(String elapsed) {
        this.elapsed = elapsed;
    }
}
