/*
 * Finds a nearby lock device for a virtual key and reports the outcome to a caller's Handler,
 * using either a Bluetooth LE scan or classic discovery. startScan or startKeyScan set the match
 * mode and the callback handler. startScanning then registers the discovery receiver, starts the
 * scan and arms a timeout. LE results and ACTION_FOUND broadcasts both reach onDeviceFound, which
 * matches by key address, key name or a SmartKey_ name prefix. On a match or timeout
 * finishDiscovery stops scanning and posts what 1001 or 1002; a timed-out LE scan may first fall
 * back to one classic scan.
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.common.util.AppUtil;
import com.dalretec.miaodou.sdk.common.util.MiaodLog;
import com.dalretec.miaodou.sdk.common.util.TimeUtil;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class BluetoothScanner {
    /**
     * Timeouts in milliseconds: 8 s is used when any stored key has type BLE_TYPE_NRF_H, and 4 s
     * otherwise (see startScan).
     */
    private final int longScanDelay = 8 * 1000;
    private final int shortScanDelay = 4 * 1000;
    /**
     * When true, a timed-out LE scan reports failure instead of falling back to a classic scan.
     */
    private static boolean noSppFallback = false;
    private String logTag = "BluetoothScan";
    private BluetoothAdapter bluetoothAdapter;
    private Handler scanHandler;
    /**
     * The only key checked in mode 2; startKeyScan sets it.
     */
    private MDVirtualKey targetKey;
    /**
     * Name and address of the device most recently passed to onDeviceFound; matchesKey and
     * matchesSmartKeyName read these fields instead of taking parameters.
     */
    private String deviceName;
    private String deviceAddress;
    /**
     * Set when a match or timeout ends the scan, so at most one success is reported per scan;
     * every start resets it to false.
     */
    private boolean scanDone = false;
    private Context context;
    private int scanTimeout = shortScanDelay;
    /**
     * 1 matches against all stored keys, 2 against targetKey only, 3 by SmartKey_ device name.
     */
    private int scanMode = 2;
    private ScanReceiver scanReceiver;
    /**
     * Created on the thread that builds the instance, so scanTimeoutTask runs on that thread's
     * Looper.
     */
    Handler timeoutHandler = new Handler();
    private static BluetoothScanner instance;
    @SuppressLint("NewApi")
    private BluetoothAdapter.LeScanCallback leScanCallback = null;
    /**
     * Static, so the mode left by the last scan carries into startKeyScan, which passes it on
     * unchanged.
     */
    private static boolean bleMode = true;
    private List<BluetoothDevice> discoveredDevices = new ArrayList<BluetoothDevice>();

    /**
     * Message codes for messageHandler: restart as an LE scan, retry as a classic scan, or report
     * failure.
     */
    private int bleRestartWhat = 1000;
    private int sppRetryWhat = 1;
    private int failWhat = 0;

    /**
     * Lazy singleton: the context of the first call is kept for registering receivers, and later
     * contexts are ignored.
     */
    public static BluetoothScanner getInstance(Context context) {
        if (BluetoothScanner.instance == null) {
            instance = new BluetoothScanner(context);
        }
        return instance;
    }

    @SuppressLint("NewApi")
    private BluetoothScanner(Context context) {
        this.context = context;

        if (TimeUtil.getSdkVersion()>=Build.VERSION_CODES.JELLY_BEAN_MR2) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    Log.i(logTag, "Device" + device.getAddress() + " rssi " + rssi);
                    // An LE scan can report the same device many times with a new RSSI; this check
                    // passes each device on once per scan.
                    if (!discoveredDevices.contains(device)) {
                        discoveredDevices.add(device);
                        onDeviceFound(device);
                        MiaodLog.info(logTag, "Device found" + device.getAddress());
                    }
                }
            };
        }
    }


    /**
     * Runs scanTimeout ms after startScanning unless a match removed it. It sets scanDone first,
     * so late results are dropped, and then posts to messageHandler instead of restarting here.
     * Example: an LE scan with no type-6 keys times out at 4 s and posts sppRetryWhat; the classic
     * scan that follows also times out at 4 s and posts failWhat.
     */
    private Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!bleMode) {
                Log.i(logTag, "SPP scan failed!");
                scanDone = true;
                messageHandler.sendEmptyMessage(failWhat);
            } else {
                Log.i(logTag, "Ble scan failed!");
                scanDone = true;
                if(noSppFallback || hasType6Key()){
                    messageHandler.sendEmptyMessage(failWhat);
                }else{
                    messageHandler.sendEmptyMessage(sppRetryWhat);
                }
            }
        }
    };

    /**
     * Mode-1 entry point. The timeout chosen here is kept for a classic fallback as well.
     */
    public void startScan(Handler scanHandler) {

        if(hasType6Key()){
            this.scanTimeout = longScanDelay;
        }else{
            this.scanTimeout = shortScanDelay;
        }

        startBleOrSppScan(scanHandler);
    }


    /**
     * 启动BLE扫描(超时或扫到合适设备停止)
     */
    private void startBleOrSppScan(Handler scanHandler) {
        this.scanHandler = scanHandler;
        scanDone = false;
        bleMode = true;
        // Below API 18 there is no LE scan API, so this scan runs as classic discovery.
        if (TimeUtil.getSdkVersion()<Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bleMode = false;
            Log.w(logTag, "Ble not supported by SDK " + TimeUtil.getSdkVersion());
        }
        scanMode = 1;
        MiaodLog.info(logTag, "Try to get adapter");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        startScanning(bleMode);
    }


    /**
     * 开始扫描
     */
    @SuppressLint("NewApi")
    private void startScanning(boolean isBleMode) {
        MiaodLog.info(logTag, "discoveryOnline ble? " + bleMode);
        // Registered for classic and LE scans alike; it stays registered until finishDiscovery.
        registerScanReceiver();
        // Stops any scan still running so the new one starts from an idle adapter; the LE scan
        // too when a classic scan follows it.
        if (bluetoothAdapter.isDiscovering() || !isBleMode) {
            try {
                bluetoothAdapter.cancelDiscovery();
                bluetoothAdapter.stopLeScan(leScanCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (bleMode) {
            // Clearing the seen list lets devices found by an earlier scan be reported again.
            discoveredDevices.clear();
            // startLeScan returns false when the scan did not start; the timeout below still fires
            // and drives the fallback or the failure.
            if (bluetoothAdapter.startLeScan(leScanCallback)) {
                MiaodLog.info(logTag, "BLE scan begin!");
            } else {
                MiaodLog.info(logTag, "BLE scan Error!");
            }
        } else {
            MiaodLog.info(logTag, "startDiscovery!");
            bluetoothAdapter.startDiscovery();
        }

        // 指定时间后取消扫描
        if (this.timeoutHandler != null) {
            timeoutHandler.removeCallbacks(scanTimeoutTask);
            timeoutHandler.postDelayed(scanTimeoutTask, this.scanTimeout);
        }
    }

    /**
     * Handles the codes posted by scanTimeoutTask. Both restarts call AppUtil.sleep(100L) before
     * scanning again. bleRestartWhat goes back through startBleOrSppScan, which resets the mode to
     * 1.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MiaodLog.info(logTag, "Detect device failed :  " + msg.what);
            if (msg.what == failWhat) {
                //scan failed callback.
                finishDiscovery(false, null, null);
            } else if(msg.what == sppRetryWhat){
                AppUtil.sleep(100L);
                startSppScan(BluetoothScanner.this.scanHandler);
            } else if(msg.what == bleRestartWhat){
                AppUtil.sleep(100L);
                bleMode = true;
                startBleOrSppScan(BluetoothScanner.this.scanHandler);
            }
        }
    };

    /**
     * 匹配到对应虚拟钥匙后回调
     */
    private synchronized void onDeviceFound(BluetoothDevice device) {
        // Synchronized because LE callbacks and broadcast deliveries can arrive on different
        // threads. Name and address are kept in fields for the match helpers below. A device
        // that comes after the scan ended (a match or its timeout) is not matched again.
        if (scanDone) {
            return;
        }
        this.deviceName = device.getName();
        this.deviceAddress = device.getAddress();
        MiaodLog.info(logTag, "scan device call back" + deviceAddress);
        // Mode 1 checks all stored keys, mode 2 only targetKey, and mode 3 only the device name.
        if (scanMode == 1) {
            MDVirtualKey key = findMatchingKey();
            if (key != null) {
                scanDone = true;
                // 钥匙没有地址时用扫描到的设备地址补上
                if (AppUtil.isEmpty(key.address)) {
                    // Stored without colons so later matchesAddress comparisons for this key
                    // succeed: AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF.
                    key.address = deviceAddress.replaceAll(":", "");
                }
                finishDiscovery(true, key, null);
            }
        } else if (scanMode == 2) {
            // Relies on targetKey having been set by startKeyScan.
            if (matchesKey(targetKey)) {
                scanDone = true;
                if (AppUtil.isEmpty(targetKey.address)) {
                    targetKey.address = deviceAddress.replaceAll(":", "");
                }
                finishDiscovery(true, targetKey, null);
            }
        } else if (scanMode == 3) {//蓝牙名
            if (matchesSmartKeyName()) {
                scanDone = true;
                // Mode 3 has no key, so the raw device goes to finishDiscovery and reaches the
                // handler as msg.obj.
                finishDiscovery(true, null, device);
            }
        }
    }

    /**
     * A key with an address matches on address only. A key without one matches when the device
     * name equals its server_ssid, and both must be non-empty, so an unnamed device never matches
     * by name.
     */
    private boolean matchesKey(MDVirtualKey key) {
        if (AppUtil.isNotEmpty(key.address)) {
            return matchesAddress(key.address, this.deviceAddress);
        } else {
            return isSameName(deviceName, key.server_ssid);
        }
    }

    private boolean isSameName(String name1, String name2) {
        return AppUtil.isNotEmpty(name1) && AppUtil.isNotEmpty(name2) && name1.equals(name2);
    }

    /**
     * The key's address must be stored without colons, and the comparison is case-sensitive, so
     * "aabbccddeeff" does not match a device reported as "AA:BB:CC:DD:EE:FF".
     */
    private boolean matchesAddress(String keyAddress, String address) {
        // An empty scanned address or an empty key address never matches.
        if (AppUtil.isNotEmpty(address)) { //设备地址存在
            String checkAddress = address.replaceAll(":", "");
            if (AppUtil.isNotEmpty(keyAddress) && keyAddress.equals(checkAddress)) {
                //key mac的同时，检查传过来的mac
                return true;
            }
        }
        return false;
    }

    /**
     * 匹配虚拟钥匙
     */
    private MDVirtualKey findMatchingKey() {
        MDVirtualKey result = null;
        if (MiaodouKeyAgent.keyList != null && MiaodouKeyAgent.keyList.size() != 0) {
            for (MDVirtualKey key : MiaodouKeyAgent.keyList) {
                if (matchesKey(key)) {
                    result = key;
                    MiaodLog.info(logTag, "Check key: key is " + key.address + " type " + key.type);
                    break;
                }
            }
            if (result == null) {
                MiaodLog.info(logTag, "No key matched!");
            }
        }
        return result;
    }

    /**
     * Registered for ACTION_FOUND, ACTION_DISCOVERY_STARTED and ACTION_DISCOVERY_FINISHED, but it
     * acts only on ACTION_FOUND. The end of discovery is therefore detected only by
     * scanTimeoutTask.
     */
    private class ScanReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                 BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                onDeviceFound(device);
                MiaodLog.info(logTag, "Get device by cj : " + device.getAddress());
            }
        }
    }

    /**
     * 是否要扫描SmartKey_L或SmartKey_B，默认扫描BLE
     */
    private boolean matchesSmartKeyName() {
        // The accepted suffixes depend on bleMode: LE accepts SmartKey_ names ending in L or B,
        // and classic accepts L, E or B. For example, SmartKey_E matches only in a classic scan,
        // and a SmartKey_…B found by a classic scan also sets MiaodouKeyAgent.mBLE_Supported.
        if (bleMode) {
            if (AppUtil.isNotEmpty(deviceName) && deviceName.startsWith("SmartKey_") && (deviceName.endsWith("L") || deviceName.endsWith("B"))) {
                return true;
            }
        } else {//不支持BLE，识别SPP
            if (AppUtil.isNotEmpty(deviceName) && deviceName.startsWith("SmartKey_") && (deviceName.endsWith("L") || deviceName.endsWith("E"))) {
                return true;
            }
            if (AppUtil.isNotEmpty(deviceName) && deviceName.startsWith("SmartKey_") && deviceName.endsWith("B")) {
                MiaodouKeyAgent.mBLE_Supported = true;
                return true;
            }
        }
        return false;
    }

    /**
     * 注册设备监听
     */
    protected void registerScanReceiver() {
        // The null check keeps repeated scans from registering twice. The three calls register the
        // same receiver object, and the single unregisterReceiver in finishDiscovery removes all
        // of its filters before nulling the field for the next scan.
        if (scanReceiver == null) {
            scanReceiver = new ScanReceiver();
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            context.registerReceiver(scanReceiver, filter);
            filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            context.registerReceiver(scanReceiver, filter);
            filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            context.registerReceiver(scanReceiver, filter);
        }
    }

    /**
     * Mode-2 entry point that looks only for the given key. It keeps bleMode and scanTimeout from
     * the previous scan, so a scan that last fell back to classic runs classic again. Before any
     * startScan, the timeout is the 4 s default.
     */
    public void startKeyScan(Handler scanHandler, MDVirtualKey key) {
        this.scanMode = 2;
        this.targetKey = key;
        this.scanHandler = scanHandler;
        this.scanDone = false;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        startScanning(bleMode);
    }

    /**
     * 以SPP模式按设备名扫描
     */
    private void startSppScan(Handler scanHandler) {
        this.scanMode = 3;
        this.scanHandler = scanHandler;
        this.scanDone = false;
        bleMode = false;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        startScanning(bleMode);
    }

    @SuppressLint("NewApi")
    public void finishDiscovery(boolean result, MDVirtualKey key, BluetoothDevice device) {
        MiaodLog.info(logTag, "FinishDiscovery ");
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(scanTimeoutTask);
        }
        if (bluetoothAdapter != null) {
            if (bleMode) {
                bluetoothAdapter.stopLeScan(leScanCallback);
            } else {
                bluetoothAdapter.cancelDiscovery();
            }
        }
        if (this.scanReceiver != null) {
            context.unregisterReceiver(this.scanReceiver);
            this.scanReceiver = null;
        }

        if (this.scanHandler != null) {
            MiaodLog.info(logTag, "finishDiscovery scanHandler not null");
            if (result) {
                Message msg = new Message();
                if (key != null) {
                    msg.obj = key;
                    MiaodLog.info(logTag, "get key" + key.address);
                } else if (device != null) {
                    msg.obj = device;
                    MiaodLog.info(logTag, "device is not null");
                }
                msg.what = 1001;
                this.scanHandler.sendMessage(msg);
            } else {
                MiaodLog.error(logTag, "Device discover return false");
                Message msg = new Message();
                msg.what = 1002;
                this.scanHandler.sendMessage(msg);
            }
        } else {
            Log.e(logTag, "Call back handler is null");
        }
    }

    /**
     * 是否有类型6的钥匙
     * 有则延长扫描时间
     */
    boolean hasType6Key() {
        for (MDVirtualKey key : MiaodouKeyAgent.keyList) {
            if (key.type == MDVirtualKey.BLE_TYPE_NRF_H) {
                return true;
            }
        }
        return false;
    }
}
