/*
 * Opens a classic Bluetooth RFCOMM connection to a lock, sends bytes through it and reads the
 * reply, reporting progress to a single Handler. connect starts a ConnectThread that opens the
 * socket; on success it hands the socket to connected, which starts a ConnectedThread to read
 * while write sends data. State changes post what 1 with the state in arg1, data posts what 2 with
 * the byte count, and a failed attempt or an ended session posts what 9999999 with an
 * OperationResult. The state field and both thread references change only under the service's
 * lock.
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dalretec.miaodou.sdk.common.util.MiaodLog;
import com.dalretec.miaodou.sdk.core.bluetooth.opendoor.OpenDoorPair;
import com.dalretec.miaodou.sdk.core.bluetooth.opendoor.result.OperationResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * SPP开关门
 */
@SuppressLint("NewApi")
public class BluetoothService {
    /**
     * Service UUID for the secure and insecure RFCOMM sockets; the reflected socket uses channel 6
     * instead.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Read by write and connect; after construction only setState changes it.
     */
    private int state;
    private final Handler handler;
    private ConnectedThread connectedThread;
    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private ConnectThread connectThread;

    public BluetoothService(Context context, Handler handler) {
        this.state = 0; // 0 ready,1 stop,3 connected,2 connecting,4 connect fail,5 connection lose
        this.handler = handler;
    }

    /**
     * Posts even when the value is unchanged, so a failure produces two messages: 4 from
     * connectionFailed, then 1 from stop.
     */
    private synchronized void setState(int state) {
        this.state = state;
        handler.obtainMessage(1, state, -1).sendToTarget();
    }

    /**
     * Closes the socket of each thread that exists, which aborts a blocked connect or read in that
     * thread. It then drops both references and reports state 1.
     */
    public synchronized void stop() {
        if (this.connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (this.connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        setState(1);
    }

    /**
     * Called under the service lock from ConnectThread.run.
     */
    private void connectionFailed() {
        setState(4);
        stop();
    }

    private void connectionLost() {
        setState(5);
        stop();
    }

    /**
     * Replaces any earlier threads and starts reading on the new socket, reporting state 3 only
     * after the reader is running.
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice
            device, OpenDoorPair callback) {
        if (this.connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (this.connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        this.connectedThread = new ConnectedThread(callback, socket);
        this.connectedThread.start();
        setState(3);
    }

    public synchronized void connect(String address, OpenDoorPair callback) {
        // An earlier attempt is cancelled only while the state is still 2. Otherwise its thread
        // keeps running, but the identity checks in its run method stop it from changing the state
        // for the new attempt.
        if (this.state == 2 && connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        // getRemoteDevice expects a colon-separated upper-case address such as 00:11:22:AA:BB:CC
        // and throws IllegalArgumentException for any other form.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.e("BluetoothService", "get remote device failed");
        }
        connectThread = new ConnectThread(callback, device);
        connectThread.start();
        // The thread's failure path needs this lock, which connect still holds, so this 2 is
        // always posted before a 4 from the same attempt.
        setState(2);
    }


    /**
     * Takes the thread reference under the lock but writes outside it, so a slow write does not
     * block state changes. Throws IOException unless the state is 3.
     */
    public void write(byte[] buffer) throws IOException {
        ConnectedThread tmp;
        synchronized (this) {
            if (state != 3) throw new IOException("连接异常，开门失败");
            tmp = this.connectedThread;
        }

        tmp.write(buffer);
    }

    /**
     * 这个线程的目的是创建 RfComm bluetooth连接.
     */
    private class ConnectThread extends Thread {
        private BluetoothSocket socket;
        private final BluetoothDevice device;
        OpenDoorPair callback;

        /**
         * BluetoothCompat selects the socket type: an insecure socket on RFCOMM channel 6 through
         * reflection, a secure socket by UUID, or an insecure one by UUID. A failure leaves socket
         * null, and connectSocket turns that into an exception in run.
         */
        public ConnectThread(OpenDoorPair callback, BluetoothDevice device) {
            if (device == null) {
                Log.e("BluetoothService", "Device is null");
            }
            this.callback = callback;
            this.device = device;

            BluetoothSocket tmp = null;

            try {
                if (BluetoothCompat.useReflectedSocket()) {
                    try {
                        tmp = (BluetoothSocket) device.getClass()
                                .getMethod("createInsecureRfcommSocket", int.class)
                                .invoke(this.device, 6);
                    } catch (Exception e) {
                        Log.e("BluetoothService", "createInsecureRfcommSocket failed ");
                    }
                } else if (BluetoothCompat.useSecureSocket()) {
                    tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
                } else {
                    tmp = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                }
            } catch (IOException e) {
                Log.e("BluetoothService", "Socket Type: create() failed", e);
            }

            this.socket = tmp;
        }

        @Override
        public void run() {
            MiaodLog.info("BluetoothService", "Bond status  " + device.getBondState());

            // On failure the state goes to 4 and then 1 (unless a newer connect() replaced this
            // thread), and the finally block always posts one result message (what 9999999, arg1
            // 1000000), even when closing the socket throws.
            try {
                connectSocket();
            } catch (Exception e) {
                Log.e("BluetoothService", "Couldn't establish a Bluetooth connection." + e);
                try {
                    this.cancel();
                    // A connect() made since then runs on: only a thread that nothing replaced
                    // reports the failure and stops the service.
                    synchronized (BluetoothService.this) {
                        if (connectThread == this || connectThread == null && connectedThread == null) {
                            connectionFailed();
                            connectThread = null;
                        }
                    }
                } catch (Exception e2) {
                    Log.e("BluetoothService", "unable to close() socket during connection failure",
                            e2);
                    return;

                } finally {
                    // The error text combines callback.getDevice() with the exception message.
                    OperationResult lastResult = new OperationResult(1000000, callback.getDevice() + " CONNECT ERR:" + e.getMessage(), callback);
                    handler.obtainMessage(9999999, 1000000, -1, lastResult).sendToTarget();
                }
                return;
            }
            // The reference is cleared first so that connected does not cancel this thread and
            // close the socket it has just opened.
            synchronized (BluetoothService.this) {
                connectThread = null;
            }
            connected(socket, this.device, callback);
        }


        private void connectSocket() throws Exception {
            // Discovery is cancelled first because a running discovery slows down connection
            // attempts.
            bluetoothAdapter.cancelDiscovery();
            if (socket == null) {
                throw new Exception("蓝牙设备连接失败");
            }
            // Blocks until the connection succeeds or fails; a cancel from another thread closes
            // the socket and makes this call throw.
            this.socket.connect();
        }

        public void cancel() {
            try {
                if (socket != null)
                    this.socket.close();
                else {
                    MiaodLog.info("BluetoothService", "连接未建立，不需要释放");
                }
            } catch (IOException e) {
                Log.e("BluetoothService", "close() of connect socket failed", e);
            }
        }
    }

    /**
     * This thread runs during a connection with a remote device.
     * It handles all incoming and outgoing transmissions.
     */
    private class ConnectedThread extends Thread {
        private final InputStream inputStream;
        private final OutputStream outputStream;
        private final BluetoothSocket socket;
        private int totalBytes = 0;
        private OpenDoorPair callback;

        /**
         * The streams stay null when the socket is null or getting them fails.
         */
        public ConnectedThread(OpenDoorPair callback, BluetoothSocket socket) {
            this.callback = callback;
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            if (this.socket != null) {
                try {
                    tmpIn = this.socket.getInputStream();
                    tmpOut = this.socket.getOutputStream();
                } catch (IOException e) {
                    Log.e("BluetoothService", "temp sockets not created", e);
                }
            }
            this.inputStream = tmpIn;
            this.outputStream = tmpOut;
        }

        @Override
        public void run() {
            // Default code for a session that received data; it changes to 1000003 only when the
            // connection ends before any byte arrives.
            int errorCode = 9999998;
            IOException exception = null;
            byte[] buffer = new byte[1024];
            totalBytes = 0;

            try {
                int bytes;
                do {
                    // Loops until a read returns fewer than 1024 bytes, or fills the buffer with a
                    // zero last byte. Example: a 300-byte reply gives one read of 300 and the loop
                    // ends, while a full 1024-byte read with a non-zero last byte reads again.
                    bytes = this.inputStream.read(buffer);
                    if (bytes == -1) {
                        throw new IOException("Read -1!");
                    }
                    totalBytes += bytes;
                    if (bytes > 0) {
                        // A copy: the next read overwrites the buffer before the handler runs.
                        handler.obtainMessage(2, bytes, -1, buffer.clone()).sendToTarget();
                    }
                }
                while (bytes == 1024 && buffer[1023] != 0);

            } catch (IOException e) {
                // An error after some data counts as a normal end, so the success code and text
                // are kept.
                if (totalBytes < 1) {
                    exception = e;
                    errorCode = 1000003;
                }
                Log.e("BluetoothService", "disconnected", e);
            } finally {
                // Each close is tried separately so one failure doesn't skip the rest. Every
                // session ends with connectionLost (states 5 then 1), even after a normal reply,
                // unless a newer connect() or session has replaced it.
                try {
                    this.inputStream.close();
                } catch (Exception e) {
                }
                try {
                    this.outputStream.close();
                } catch (Exception e) {
                }
                try {
                    this.socket.close();
                } catch (Exception e) {
                }
                try {
                    synchronized (BluetoothService.this) {
                        if (connectThread == null && (connectedThread == this || connectedThread == null)) {
                            connectionLost();
                        }
                    }
                } catch (Exception e) {
                    Log.e("BluetoothService", "connectionLost", e);
                }
                // Starts as the success text and is replaced by the exception message only for a
                // failure before any data.
                String msg = "开门正常：";
                if (exception != null) {
                    msg = " ";
                    try {
                        msg = exception.getMessage();
                    } catch (Exception e) {
                    }

                }
                if (callback != null) {
                    msg += "，设备地址：" + callback.getDevice();
                }

                //存储err和msg
                OperationResult lastResult = new OperationResult(errorCode, msg, callback);
                handler.obtainMessage(9999999, errorCode, -1, lastResult).sendToTarget();
            }
        }

        /**
         * Runs on the caller's thread through BluetoothService.write, not inside this thread's
         * read loop.
         */
        public void write(byte[] buffer) throws IOException {
            try {
                this.outputStream.write(buffer);
            } catch (IOException e) {
                Log.e("BluetoothService", "Exception during write", e);
                throw e;
            }
        }

        /**
         * Closing the socket makes the blocked read in run throw, so the session goes through its
         * finally block and posts its result.
         */
        public void cancel() {
            try {
                if (socket != null) {
                    this.socket.close();
                }
            } catch (IOException e) {
                Log.e("BluetoothService", "close() of connect socket failed", e);
            }
        }
    }
}
