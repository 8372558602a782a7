/*
 * Bound service holding one GATT link over the Nordic UART UUIDs. A client calls initialize, then
 * connect, and after ACTION_GATT_SERVICES_DISCOVERED calls enableTXNotification, which needs the
 * discovered service. Data goes out as one unacknowledged write or as a queue of acknowledged
 * writes, where onCharacteristicWrite sends the next item or clears the queue on failure. The
 * connected flag separates a failed connect from the drop of a live link. close clears the queue
 * and the flag and releases the GATT object; it runs on unbind and at the start of connect.
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.dalretec.miaodou.sdk.common.util.MiaodLog;
import com.dalretec.miaodou.sdk.common.util.TimeUtil;

import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * BLE UART link to the NRF locks (key types 4 and 6) over the Nordic UART service: we write to
 * the RX characteristic and get notifications on the TX one. Events are broadcast as
 * TimeUtil.getBroadcastTag() + ".md.NRF." + name, for StateReceiver.
 */
public class NRFUartService extends Service {

    private static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    /**
     * Set on STATE_CONNECTED and cleared on close or on a later disconnect; it picks
     * ACTION_GATT_DISCONNECTED over ACTION_GATT_CONNECTED_FAILED.
     */
    private boolean connected;
    /**
     * Blocks still to send for writeQueue. It is a concurrent queue because GATT callbacks run on
     * another thread than the caller of writeQueue.
     */
    private final Queue<byte[]> pendingWrites = new ConcurrentLinkedQueue<byte[]>();

    public class LocalBinder extends Binder {
        public NRFUartService getService() {
            return NRFUartService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing on unbind also drops pending writes.
        close();
        return super.onUnbind(intent);
    }

    private void broadcast(String action) {
        // The host package prefix keeps the broadcasts of different apps apart.
        // TimeUtil.setPackageName must run first, or every action starts with "null".
        sendBroadcast(new Intent(TimeUtil.getBroadcastTag() + ".md.NRF." + action));
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            MiaodLog.info("NRFUartService", "state " + newState + " status " + status);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                broadcast("ACTION_GATT_CONNECTED");
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Example: connecting to an out-of-range lock ends in STATE_DISCONNECTED without
                // ever connecting, so connected is false and ACTION_GATT_CONNECTED_FAILED is sent.
                if (connected) {
                    connected = false;
                    broadcast("ACTION_GATT_DISCONNECTED");
                } else {
                    broadcast("ACTION_GATT_CONNECTED_FAILED");
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Notifications are not enabled here; the client does that through
            // enableTXNotification after this broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast("ACTION_GATT_SERVICES_DISCOVERED");
            } else {
                broadcast("GATT_SERVICE_ERROR");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast("ACTION_WRITE_DES_DONE");
            } else {
                // A failed descriptor write is reported as a failed data write.
                broadcast("ACTION_WRITE_DATA_FAILED");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          int status) {
            // Each acknowledgment releases the next block, so at most one queued write is
            // outstanding.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                writeNext();
            } else {
                // The remaining blocks are dropped, so nothing queued goes out after a failed
                // block.
                pendingWrites.clear();
                broadcast("ACTION_WRITE_DATA_FAILED");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
                Intent intent = new Intent(TimeUtil.getBroadcastTag() + ".md.NRF.ACTION_DATA_AVAILABLE");
                // The extra name is fixed, while the action carries the package prefix.
                intent.putExtra("com.md.NRF.EXTRA_DATA", characteristic.getValue());
                sendBroadcast(intent);
            }
        }
    };

    public boolean initialize() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null;
    }

    /**
     * Opens a new GATT link, closing any earlier one.
     */
    public void connect(String address) {
        // Closing first also empties the queue and resets connected, so the new link starts clean.
        close();
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
    }

    /**
     * Turns on TX notifications by writing its CCC descriptor; onDescriptorWrite then broadcasts
     * ACTION_WRITE_DES_DONE.
     */
    public void enableTXNotification() {
        // A null GATT (before connect or after close) is reported the same as a missing service.
        BluetoothGattService service = bluetoothGatt == null ? null : bluetoothGatt.getService(RX_SERVICE_UUID);
        if (service == null) {
            broadcast("GATT_SERVICE_ERROR");
            return;
        }
        BluetoothGattCharacteristic tx = service.getCharacteristic(TX_CHAR_UUID);
        BluetoothGattDescriptor descriptor = tx == null ? null : tx.getDescriptor(CCCD_UUID);
        if (descriptor == null) {
            broadcast("DEVICE_DOES_NOT_SUPPORT_UART");
            return;
        }
        bluetoothGatt.setCharacteristicNotification(tx, true);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * One write without response.
     */
    public void writeData(byte[] value) {
        // Bypasses the queue; failures are only broadcast, not returned.
        write(value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    /**
     * Acknowledged writes, one after another: each next one goes out from onCharacteristicWrite.
     */
    public void writeQueue(List<byte[]> values) {
        // Clearing first lets a new queue replace blocks left from an earlier call. Example with
        // blocks A, B and C: A goes out now, B after A is acknowledged and C after B; if B fails,
        // C is dropped and ACTION_WRITE_DATA_FAILED is broadcast.
        pendingWrites.clear();
        pendingWrites.addAll(values);
        writeNext();
    }

    private void writeNext() {
        byte[] next = pendingWrites.poll();
        // An empty queue ends the chain. A refused write clears the rest, and write has already
        // broadcast the reason.
        if (next != null && !write(next, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)) {
            pendingWrites.clear();
        }
    }

    private boolean write(byte[] value, int writeType) {
        BluetoothGattService service = bluetoothGatt == null ? null : bluetoothGatt.getService(RX_SERVICE_UUID);
        BluetoothGattCharacteristic rx = service == null ? null : service.getCharacteristic(RX_CHAR_UUID);
        if (rx == null) {
            broadcast("ACTION_WRITE_DATA_FAILED");
            return false;
        }
        // During bonding no write is tried; ACTION_GATT_BINDING is broadcast instead of a failure.
        if (bluetoothGatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDING) {
            broadcast("ACTION_GATT_BINDING");
            return false;
        }
        // The type is set on every call because writeData and writeQueue use the same
        // characteristic object with different types.
        rx.setWriteType(writeType);
        rx.setValue(value);
        // false means the stack refused the request, for example while another GATT operation is
        // still pending.
        if (!bluetoothGatt.writeCharacteristic(rx)) {
            broadcast("ACTION_WRITE_DATA_FAILED");
            return false;
        }
        return true;
    }

    /**
     * Drops the link; the GATT object stays until close.
     */
    public void disconnect() {
        if (bluetoothGatt != null) {
            // The callback then reports the drop with a broadcast.
            bluetoothGatt.disconnect();
        }
    }

    /**
     * Same as disconnect.
     */
    public void resume() {
        disconnect();
    }

    /**
     * Releases the GATT object.
     */
    public void close() {
        pendingWrites.clear();
        connected = false;
        if (bluetoothGatt != null) {
            // Closing ends callbacks, so no ACTION_GATT_DISCONNECTED follows a close.
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * Same as close.
     */
    public void pause() {
        close();
    }
}
