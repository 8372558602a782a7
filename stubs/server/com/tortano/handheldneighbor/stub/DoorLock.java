// Stand-in for a door lock with a Bluetooth key reader, for tests under Robolectric. It is one lock
// of the backend stand-in's seed (id, mac, pid, server_id, data_password) and answers the door-key
// SDK as MDKeyProtocol describes: over an RFCOMM socket for the SPP locks (key type 3) and over
// GATT, on the UART service that NRFUartService uses, for the BLE locks (pid with BLZXC or BLZXH).
// It decrypts the packet with its data_password and opens ('0') when the packet carries its id2
// (derived as the SDK derives it), a day not yet past and its server_id; else it refuses ('2').
// Placed near the phone it also advertises to BLE scans; a lock not placed is out of range.
// Robolectric keeps one RFCOMM socket for all devices, so only one SPP lock can be near at a time.
package com.tortano.handheldneighbor.stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.dalretec.miaodou.sdk.common.util.CryptoUtil2;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;
import com.dalretec.miaodou.sdk.core.packet.PacketBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

public class DoorLock {

    private static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final JSONObject lock;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** The server id the lock checks; a test may change it, as when the lock is given a new one. */
    public volatile String serverId;
    /** How many times the lock opened. */
    public volatile int opens;

    private DoorLock(JSONObject lock) {
        this.lock = lock;
        serverId = lock.getString("server_id");
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lock.getString("mac").replaceAll("(..)(?!$)", "$1:"));
    }

    /** Puts a lock of the backend stand-in's seed near the phone. */
    public static DoorLock place(BackendServer server, String lockId) {
        DoorLock door = new DoorLock(server.find("locks", "id", lockId));
        if (door.lock.getString("pid").matches(".*(BLZXC|BLZXH).*")) {
            ((ShadowBluetoothDevice) Shadow.extract(door.device)).setGattConnectionInterceptor(door::gattConnected);
        } else {
            door.serveSpp();
        }
        door.advertise();
        return door;
    }

    /** Every 100 ms the lock shows itself to the phone's BLE scans. */
    private void advertise() {
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        for (BluetoothAdapter.LeScanCallback scan : adapter.getLeScanCallbacks().toArray(new BluetoothAdapter.LeScanCallback[0])) {
            scan.onLeScan(device, -60, new byte[0]);
        }
        main.postDelayed(this::advertise, 100);
    }

    /** Waits on a fresh RFCOMM socket for one framed packet ("A8D3" + packet + "95B4") and answers it, framed the same way. */
    private void serveSpp() {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", socket);
        ShadowBluetoothSocket link = Shadow.extract(socket);
        Thread reader = new Thread(() -> {
            try {
                InputStream in = link.getOutputStreamSink();
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                while (!frame.toString("ISO-8859-1").endsWith("95B4")) {
                    int b = in.read();
                    if (b < 0) {
                        return;
                    }
                    frame.write(b);
                }
                byte[] packet = frame.toByteArray();
                link.getInputStreamFeeder().write(PacketBuilder.frame(answer(Arrays.copyOfRange(packet, 4, packet.length - 4))));
            } catch (IOException e) {
                return;
            }
            serveSpp();
        }, "door lock " + lock.getString("id"));
        reader.setDaemon(true);
        reader.start();
    }

    /** Offers the UART service on a new GATT link, connects, and reads the blocks ("DA" + 16 bytes + index or "FF") written to RX. */
    private void gattConnected(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService uart = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(rx);
        uart.addCharacteristic(tx);
        shadow.addDiscoverableService(uart);
        BluetoothGattCallback phone = shadow.getGattCallback();
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                phone.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                phone.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                phone.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                byte[] block = characteristic.getValue();
                packet.write(block, 2, 16);
                if ("FF".equals(new String(block, 18, 2, StandardCharsets.ISO_8859_1))) {
                    tx.setValue(concat("DA".getBytes(), answer(packet.toByteArray()), "FF".getBytes()));
                    packet.reset();
                    main.post(() -> phone.onCharacteristicChanged(gatt, tx));
                }
                phone.onCharacteristicWrite(gatt, characteristic, status);
            }
        });
        main.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** The answer block: "B8C1" + '0' or '2' + "76B7", zero-padded and encrypted with the lock's data_password. */
    private byte[] answer(byte[] packet) {
        String password = lock.getString("data_password");
        String status = "2";
        try {
            String text = new String(CryptoUtil2.decrypt(password, packet), StandardCharsets.UTF_8);
            String[] fields = new String[3];
            int at = 6;
            for (int i = 0; i < 3; i++) {
                int length = Integer.parseInt(text.substring(at, at + 2), 16);
                fields[i] = text.substring(at + 2, at + 2 + length);
                at += 2 + length;
            }
            MDVirtualKey key = new MDVirtualKey();
            key.id = lock.getString("id");
            key.time = fields[1];
            if (text.startsWith("B8C124") && text.startsWith("76B7", at) && fields[0].equals(key.getID2())
                    && fields[1].compareTo(new SimpleDateFormat("yyyyMMdd").format(new Date())) >= 0 && fields[2].equals(serverId)) {
                status = "0";
                opens++;
            }
        } catch (Exception e) {
            // not a packet of this lock's key: refused
        }
        try {
            return CryptoUtil2.encrypt(password, ("B8C1" + status + "76B7").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
