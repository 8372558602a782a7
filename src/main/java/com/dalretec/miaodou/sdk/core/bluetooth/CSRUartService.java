/*
 * Bound service that holds at most one BLE GATT link and relays its events as broadcasts prefixed
 * "com.hm.csrUART.". A client binds, gets the service through LocalBinder, calls initialize and
 * then connect. The callback discovers services, enables TX notifications and, after the
 * descriptor write, announces readiness, after which writeData can send to RX. Incoming
 * notifications arrive as ACTION_DATA_AVAILABLE with the raw bytes in EXTRA_DATA, and unbinding
 * releases the GATT object.
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

/**
 * BLE UART link to the CSR locks (key type 5). The UUIDs are a plain 16-bit-style set on the
 * Bluetooth base UUID chosen for this build: service 0xFFE0, RX (we write) 0xFFE1, TX (notify)
 * 0xFFE2. Notifications are turned on right after service discovery; ACTION_GATT_SERVICES_DISCOVERED
 * is broadcast once that is done, so the link is then ready for writes.
 */
public class CSRUartService extends Service {

    private static final UUID RX_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID RX_CHAR_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID TX_CHAR_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The same binder goes to every client, so all bound clients use this one instance.
     */
    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set by connect and cleared by pause; null means no link.
     */
    private BluetoothGatt bluetoothGatt;

    public class LocalBinder extends Binder {
        public CSRUartService getService() {
            return CSRUartService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing on unbind keeps the GATT client from outliving the last binding.
        pause();
        return super.onUnbind(intent);
    }

    private void broadcast(String action) {
        // The action prefix is fixed here, not taken from the host package as in NRFUartService.
        sendBroadcast(new Intent("com.hm.csrUART." + action));
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A failed connect also arrives as STATE_DISCONNECTED and is reported as
            // ACTION_GATT_DISCONNECTED; there is no separate failure event.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast("ACTION_GATT_CONNECTED");
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast("ACTION_GATT_DISCONNECTED");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(RX_SERVICE_UUID);
            BluetoothGattCharacteristic tx = service == null ? null : service.getCharacteristic(TX_CHAR_UUID);
            BluetoothGattDescriptor descriptor = tx == null ? null : tx.getDescriptor(CCCD_UUID);
            // If discovery failed or the service, TX characteristic or descriptor is missing,
            // nothing is written, so the ready broadcast never comes and no error is broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS && descriptor != null) {
                gatt.setCharacteristicNotification(tx, true);
                // Notifications flow only after both the local setCharacteristicNotification call
                // and this remote CCC descriptor write.
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A failed descriptor write broadcasts nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast("ACTION_GATT_SERVICES_DISCOVERED");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
                Intent intent = new Intent("com.hm.csrUART.ACTION_DATA_AVAILABLE");
                intent.putExtra("com.hm.csrUART.EXTRA_DATA", characteristic.getValue());
                sendBroadcast(intent);
            }
        }
    };

    public boolean initialize() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // False when the device has no Bluetooth adapter; connect then fails on the null adapter.
        return bluetoothAdapter != null;
    }

    public void connect(String address) {
        // Closing first keeps a single GATT client. autoConnect false makes a direct attempt
        // instead of waiting for the device to appear.
        pause();
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
    }

    public void writeData(byte[] value) {
        BluetoothGattService service = bluetoothGatt == null ? null : bluetoothGatt.getService(RX_SERVICE_UUID);
        BluetoothGattCharacteristic rx = service == null ? null : service.getCharacteristic(RX_CHAR_UUID);
        // Before connect or service discovery the write is dropped without notice, and the result
        // of writeCharacteristic is ignored.
        if (rx != null) {
            rx.setValue(value);
            bluetoothGatt.writeCharacteristic(rx);
        }
    }

    /**
     * Drops the link.
     */
    public void resume() {
        if (bluetoothGatt != null) {
            // Only disconnects; the GATT object stays, so onConnectionStateChange still broadcasts
            // ACTION_GATT_DISCONNECTED.
            bluetoothGatt.disconnect();
        }
    }

    /**
     * Releases the GATT object.
     */
    public void pause() {
        if (bluetoothGatt != null) {
            // After close no more callbacks arrive, so no disconnect broadcast follows.
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }
}
