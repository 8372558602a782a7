/*
 * Serializes Bluetooth door-open requests. A lazily created singleton owns one background thread
 * that takes queued OpenDoorPair requests in arrival order and hands each one to the transport's
 * connect. After each connect the thread blocks until notifyWorker is called, so at most one
 * request is in flight and the next starts only after a response is signalled. Callers may enqueue
 * from any thread, but whoever receives the Bluetooth result must call notifyWorker, or the queue
 * stalls.
 */
package com.dalretec.miaodou.sdk.core.bluetooth.opendoor;

import com.dalretec.miaodou.sdk.common.util.MiaodLog;
import com.dalretec.miaodou.sdk.core.bluetooth.MDBluetoothManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class OpenDoorManager {

    private static final String TAG = OpenDoorManager.class.getName();
    private static OpenDoorManager mgr = null;
    OpenDoorWorker worker = null;

    private OpenDoorManager() {
        startWorker();
    }

    /**
     * Synchronized on the class, so concurrent first calls create only one instance and start only
     * one worker thread.
     */
    public static synchronized OpenDoorManager getInstance() {
        if (mgr == null) {
            mgr = new OpenDoorManager();
        }
        return mgr;
    }

    private void startWorker() {
        worker = new OpenDoorWorker();

        Thread opendoorThread = new Thread(worker, "OpenDoorQueue");
        opendoorThread.start();

        MiaodLog.info(TAG, "OpenDoor Queue excute...");

    }

    public void enqueue(OpenDoorPair op) {
        worker.enqueue(op);
    }

    public void notifyWorker() {
        worker.onResponse();
    }

    private class OpenDoorWorker implements Runnable {

        private volatile boolean responded = false;
        private BlockingQueue<OpenDoorPair> queue = new LinkedBlockingQueue<OpenDoorPair>();
        private volatile boolean stopped = false;

        private String tag = OpenDoorWorker.class.getSimpleName();

        public OpenDoorWorker() {
            MiaodLog.info(tag, "Open door thread inited...");
        }

        private void sendAndWait(OpenDoorPair op) {
            // The flag is cleared before connect, not after it. A response that arrives while
            // connect is still running then sets it back to true, and the wait loop below exits at
            // once instead of missing the signal.
            responded = false;
            //蓝牙开门
            MDBluetoothManager.getInstance(null).getTransport()
                    .connect(op.getDevice(), op);

            synchronized (this) {
                // The loop guards against spurious wake-ups, and an interrupt is swallowed so
                // waiting resumes; only onResponse ends the wait.
                while (!responded) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            MiaodLog.info(tag, "Ready to get next request..");

        }

        public void onResponse() {
            synchronized (this) {
                responded = true;
                notifyAll();
            }
        }

        public void enqueue(OpenDoorPair pair) {
            // The queue is an unbounded LinkedBlockingQueue, so add neither blocks the caller nor
            // rejects a request.
            queue.add(pair);
            MiaodLog.info(tag, "Get new requirement and queue size is  ："
                    + queue.size());
        }

        public void run() {
            try {
                while (!stopped) {
                    // take blocks while the queue is empty, and an interrupt here leaves the loop
                    // and ends the thread. An exception from a single request is only printed, and
                    // the loop goes on to the next one.
                    OpenDoorPair pair = queue.take();
                    try {
                        sendAndWait(pair);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (InterruptedException e) {
                // Ignore interrupt requests and fall through
                MiaodLog.info(tag, "SMUpServer thread was interrupted.  This occurs when close() is called");
            }
            MiaodLog.info(tag, "SMUpServer is exiting");
        }

    }
}
