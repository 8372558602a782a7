/*
 * Opens a door lock over Bluetooth LE from a virtual key, keeping all shared state in static
 * fields of one agent. An open starts in openDoor, in a scan discovery or in a phone shake. It
 * then passes through startOpenDoorFlow, which waits until 5 s have passed since the last answer,
 * and openDoorRunnable, which connects by key type. The connected callback sends the key packet,
 * and read_message gathers the answer until handleParseResult turns it into onComplete or
 * notifyError, while an 8 s timeout runs alongside each attempt. Results are saved as records,
 * uploaded at once when online or cached for the background sync started by init. init must run
 * before openDoor, and registerBluetooth must run after init to attach the Bluetooth callbacks.
 */
package com.dalretec.miaodou.sdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import com.dalretec.miaodou.sdk.common.util.AppUtil;
import com.dalretec.miaodou.sdk.common.util.ByteUtil;
import com.dalretec.miaodou.sdk.common.util.JsonHelper;
import com.dalretec.miaodou.sdk.common.util.MiaodLog;
import com.dalretec.miaodou.sdk.common.util.NativeCryptUtil;
import com.dalretec.miaodou.sdk.common.util.ProguardChecker;
import com.dalretec.miaodou.sdk.common.util.TimeUtil;
import com.dalretec.miaodou.sdk.core.bluetooth.BluetoothListener;
import com.dalretec.miaodou.sdk.core.bluetooth.GattSettings;
import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;
import com.dalretec.miaodou.sdk.core.bluetooth.MDBluetoothManager;
import com.dalretec.miaodou.sdk.core.model.FirstUse;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;
import com.dalretec.miaodou.sdk.core.model.OpenDoorInfo;
import com.dalretec.miaodou.sdk.core.packet.PacketBuilder;
import com.dalretec.miaodou.sdk.core.protocol.MDKeyProtocol;
import com.dalretec.miaodou.sdk.core.protocol.MDNativeKeyUtil;
import com.dalretec.miaodou.sdk.core.request.AdvertisementRequestTask;
import com.dalretec.miaodou.sdk.core.request.RegOpenLogTask;
import com.dalretec.miaodou.sdk.core.request.SdkRequestTask;
import com.dalretec.miaodou.sdk.core.storage.CacheFile;
import com.dalretec.miaodou.sdk.core.storage.RecordStore;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

/**
 * Fields are all static, so the process holds one agent whose flags describe the single open or
 * scan under way.
 */
public class MiaodouKeyAgent {

    public static final String JAR_VERSION = "1.1.5.0.2016120515";

    public static final int SENSOR_SHAKE = 10;
    /**
     * Application context taken in init and used for storage, preferences and request tasks.
     */
    private static Context appContext;

    /**
     * Read from the manifest meta-data in init; openDoor and the shake path stop with -1000 while
     * it is empty.
     */
    private volatile static String appKey;

    /**
     * Singleton obtained in init; while it is null, registerBluetooth does nothing.
     */
    private static MDBluetoothManager bluetoothManager;

    /**
     * Receiver of all results; while it is null, notifyError skips both onError calls and the
     * failure record.
     */
    private static MDActionListener actionListener;

    /**
     * Set when scanDevices or a shake starts a scan and cleared when a scan or connection ends;
     * while true a shake is ignored, and a missed scan reports 1009/-2009 instead of 1008/-2003.
     */
    private static boolean scanning; /*是否正在扫描*/

    /**
     * When set, discovery opens a key only if it is unexpired and allows opening without a
     * password; any other key ends in -3002.
     */
    private static boolean shakeTriggered; /*是否由摇一摇触发扫描*/

    /**
     * Keys supplied by the host app; a shake starts a scan only when this list is non-null and
     * non-empty.
     */
    public static List<MDVirtualKey> keyList; /*本地key列表*/

    /**
     * When set, a discovered key is passed to findAvaliableKey instead of being opened, and a
     * missed scan reports action 1009.
     */
    private static boolean findingKey;/*是否前置扫描*/
    /**
     * SDK当前操作对应的虚拟key
     */
    protected static MDVirtualKey mKey;
    /**
     * 前置扫描到的key
     */
    protected static MDVirtualKey mPreScanKey;

    /**
     * Set only after a successful load, so a failed load is tried again on the next init.
     */
    private volatile static boolean libraryLoaded = false;

    /**
     * 手机是否支持BLE
     */
    public static boolean mBLE_Supported = false;

    private static boolean pendingScan; /*是否正在后台扫描*/

    /**
     * For NRF keys, chooses between the queued write with response and the timed write loop
     * without response.
     */
    public static boolean bBleResponseNeeded = true;

    private static boolean initialized = false;

    private static boolean openingDoor = false;

    /**
     * Answer bytes gathered across read_message calls; cleared after parsing and on disconnect, so
     * chunks from different attempts are never joined.
     */
    private static byte[] receivedBytes = null;

    private static boolean retried = false;

    /**
     * Shake-to-open switch: init registers the accelerometer listener either way, but shakeHandler
     * starts a scan only when this is true.
     */
    private static boolean needSensor = false;

    private static boolean bluetoothRegistered = false;

    /**
     * Compared against the absolute value of each accelerometer axis in m/s²; gravity alone, about
     * 9.8 on one axis, stays below the default of 16.
     */
    private static int sensorThreshold = 16;//配置摇一摇感应距离

    /**
     * Gates getSurprise; openDoor(key, needPromotion) overwrites it on each call.
     */
    private static boolean needSurprise = false; /**一次打开，是否需要广告**/

    /**
     * Set when a connect begins; the gap from here to lastResponseTime is the duration stored in a
     * success record.
     */
    private static long openStartTime = 0;
    /**
     * Time of the last answer or reported error; startOpenDoorFlow holds the next open until 5 s
     * have passed since it.
     */
    private static long lastResponseTime = 0;

    /**
     * A pid that contains this marker after trimming and upper-casing is classified as NRF_C; this
     * marker is checked before the second one.
     */
    private static String firstPidMarker = "BLZXC";
    private static String secondPidMarker = "BLZXH";

    /**
     * Maximum length of one attempt, counted from the start of openDoorRunnable, before
     * timeoutRunnable ends it with -2022.
     */
    private static int openTimeoutMs = 8 * 1000;

    /**
     * 上传离线发送失败的开门信息
     */
    private static Runnable syncOpenDoorRunnable = new Runnable() {

        @Override
        public void run() {
            syncOpenDoorInfos();
        }
    };

    /**
     * Set when a background scan stores mPreScanKey; scanDevices reuses that key within 10 s of
     * this time.
     */
    private static long lastScanTime = 0;

    /**
     * A scan 12 000 ms ago gives 12 000 > 10 000 and counts as expired; with lastScanTime still 0
     * the result is true.
     */
    private static boolean isScanExpired() {
        return System.currentTimeMillis() - lastScanTime > 10 * 1000;
    }

    /**
     * 开门Runnable
     */
    private static Runnable openDoorRunnable = new Runnable() {

        @Override
        public void run() {
            MiaodLog.info("MiaodouKeyAgent", "openDoorRunnable");
            // Re-arms the 8000 ms timeout every time a run starts. The timeout is cancelled by a
            // whole answer (handleParseResult), by a retry in not_connected and by notifyError
            // for any code except -2006 and -2028. While pendingScan is set, notifyError cancels
            // nothing.
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler.postDelayed(timeoutRunnable, openTimeoutMs);

            switch (mKey.type) {
                case MDVirtualKey.BLE_TYPE_NONE:
                case MDVirtualKey.BLE_TYPE_CJ:
                    // With Bluetooth off nothing is started, and the armed timeout ends the
                    // attempt with -2022 after 8 s.
                    if (bluetoothManager.isBluetoothEnabled()) {
                        // A key with a stored address is connected directly; without one,
                        // startKeyScan first looks for that key.
                        if (AppUtil.isNotEmpty(mKey.address)) {
                            MiaodLog.info("MiaodouKeyAgent", "Connect cj begin");
                            MDKeyProtocol.getInstance().buildPacket(mKey);
                            openStartTime = System.currentTimeMillis();
                            connectCjDevice();
                        } else {
                            bluetoothManager.startKeyScan(mKey);
                        }
                    }
                    break;
                case MDVirtualKey.BLE_TYPE_NRF_C:
                case MDVirtualKey.BLE_TYPE_NRF_H:
                    if (bluetoothManager.isBluetoothEnabled()) {
                        if (AppUtil.isNotEmpty(mKey.address)) {
                            MiaodLog.info("MiaodouKeyAgent", "Connect nrf begin");
                            openStartTime = System.currentTimeMillis();
                            connectNrfDevice();
                        } else {
                            bluetoothManager.startKeyScan(mKey);
                        }
                    }
                    break;
                case MDVirtualKey.BLE_TYPE_CSR:
                    if (bluetoothManager.isBluetoothEnabled()) {
                        if (AppUtil.isNotEmpty(mKey.address)) {
                            MiaodLog.info("MiaodouKeyAgent", "Connect csr begin");
                            openStartTime = System.currentTimeMillis();
                            connectCsrDevice();
                        } else {
                            bluetoothManager.startKeyScan(mKey);
                        }
                    }
                    break;
                default:
                    // An unknown type sends nothing; only the timeout is left to end the attempt.
                    openStartTime = 0;
            }

        }

    };

    /**
     * 连接CJ设备
     */
    private static void connectCjDevice() {
        // Turns the stored 12-character address into colon-separated form before connecting.
        String macAddr = formatMacAddress(mKey.address);

        MiaodLog.info("MiaodouKeyAgent", "connect cj + " + macAddr);
        bluetoothManager.connect(macAddr, mKey);

    }

    /**
     * 连接NRF设备
     */
    private static void connectNrfDevice() {
        String macAddr = formatMacAddress(mKey.address);
        // Needs both a well-formed address and BLE support: with BLE support a bad address gives
        // -2001, and without it -2024 is reported whatever the address.
        if (AppUtil.isNotEmpty(macAddr) && mBLE_Supported) {
            bluetoothManager.connectNrf(macAddr);
        } else {
            if (mBLE_Supported)
                notifyError(1008, -2001, null);
            else
                notifyError(1008, -2024, null);
        }
    }

    /**
     * Same checks and error codes as connectNrfDevice, then connects through the CSR path.
     */
    private static void connectCsrDevice() {
        String macAddr = formatMacAddress(mKey.address);
        if (AppUtil.isNotEmpty(macAddr) && mBLE_Supported) {
            bluetoothManager.connectCsr(macAddr);
        } else {
            if (mBLE_Supported)
                notifyError(1008, -2001, null);
            else
                notifyError(1008, -2024, null);
        }
    }

    /**
     * 开门超时
     */
    private static Handler timeoutHandler = new Handler();
    /**
     * Closes the connection and clears scanning before reporting -2022 with the current key;
     * notifyError then clears openingDoor, unless pendingScan is set, so a new open can start.
     */
    private static Runnable timeoutRunnable = new Runnable() {

        @Override
        public void run() {
            MiaodLog.info("MiaodouKeyAgent", "sdk open door time out");
            bluetoothManager.pauseAndClose();
            scanning = false;
            notifyError(1008, -2022, mKey);
        }
    };

    /**
     * 同步发送离线开门信息
     */
    private synchronized static void syncOpenDoorInfos() {
        RecordStore store = new RecordStore(appContext);
        String ids = store.getKeysJoined();
        MiaodLog.info("MiaodouKeyAgent", "ids: " + ids);
        // Counts only records that still have a cache file.
        int i = 0;
        for (String s : store.getKeys()) {
            MiaodLog.info("MiaodouKeyAgent", "id is " + s);
            CacheFile cacheFile = new CacheFile(appContext, s);
            if (cacheFile.exists()) {
                MiaodLog.info("MiaodouKeyAgent", "sync open door info, file exist: " + cacheFile.exists());
                // Wraps the cached JSON object in brackets so the body is a one-element array, the
                // same shape saveOpenRecord uploads.
                String content = " [ " + cacheFile.readFile() + " ] ";
                //限制上限100次
                if (++i < 100) {
                    new RegOpenLogTask(appContext, null)
                            .execute2(new String[]{content, s});
                }
            } else {
                // A record id without a cache file has nothing to upload, so the id is dropped
                // from the store.
                store.removeRecord(s);
                MiaodLog.info("MiaodouKeyAgent", "File " + s + "not exist");
            }
        }

    }

    /**
     * 首次使用SDK时，上传用户信息
     */
    private static void uploadFirstUseRecord() {
        // A private preference flag marks that the first-use record was sent; once it is true,
        // later inits skip the upload.
        SharedPreferences preferences = appContext.getSharedPreferences("USED", Context.MODE_PRIVATE);
        if (!preferences.getBoolean("USED", false)) {
            String time = String.valueOf(System.currentTimeMillis());
            String data = JsonHelper.toJson(FirstUse.createFirstRecord(appContext, readAppKey(appContext)));
            MiaodLog.info("MiaodouKeyAgent", data);
            new SdkRequestTask(appContext, null).execute2(new String[]{data, time});
            // The flag is written right after the task starts, without waiting for the task's
            // result.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("USED", true);
            editor.commit();
        }
    }

    /**
     * 异步广告请求
     */
    private static AdvertisementRequestTask.Callback surpriseCallback = new AdvertisementRequestTask.Callback() {

        @SuppressWarnings("unchecked")
        @Override
        public void onResult(Object result) {
            MiaodLog.info("MiaodouKeyAgent", "on task done");
            List list = (List) result;
            if (actionListener != null) {
                actionListener.onOpendoorGetSurpirsed(list);
            }
        }
    };

    /**
     * 蓝牙事件处理Handler
     */
    private static BluetoothListener bluetoothListener = new BluetoothListener() {

        @Override
        public void write_message(byte[] message) {
            // do nothing
        }

        @Override
        public void read_message(byte[] message, int size) {
            // The open timeout stays armed until a whole answer is parsed, so a null read or a
            // partial answer whose end never arrives still ends in -2022.
            if (message == null) {
                MiaodLog.error("MiaodouKeyAgent", "Data read error");
            } else {
                String hexString = AppUtil.bytesToHex(message);//转换成字符串输出
                // Only the first 160 hex characters, that is 80 bytes, are logged; the whole
                // message is still passed on.
                if (hexString.length() > 160) {
                    hexString = hexString.substring(0, 160);
                }
                MiaodLog.info("MiaodouKeyAgent", "Read message back" + hexString);
                // Marks the answer time that is used both for the open duration and for the 5 s
                // gap before the next open.
                lastResponseTime = System.currentTimeMillis();
                handleReadData(message, size);
            }
        }

        @Override
        public void discovery(Object target) {

            // 如果扫描的东西不是MDVirtualKey类型
            if (!(target instanceof MDVirtualKey)) {
                // A result that is not a key ends both scan modes; -2009 is reported only when a
                // listener is set.
                MiaodLog.error("MiaodouKeyAgent", "Discovery is not a instance of MDVirtualKey");
                if (actionListener != null) {
                    notifyError(1008, -2009, null);
                }
                scanning = false;
                findingKey = false;
                return;
            }

            final MDVirtualKey item = (MDVirtualKey) target;

            // 后台扫描：记下扫描到的key
            if (pendingScan) {
                mPreScanKey = item;
                scanning = false;
                pendingScan = false;
                lastScanTime = System.currentTimeMillis();
                return;
            }

            // 前置扫描：回调找到的key
            if (findingKey) {
                if (actionListener != null) {
                    actionListener.findAvaliableKey(item);
                }
                findingKey = false;
                return;
            }

            // For a shake, an expired key and a key that needs a password both end in -3002; only
            // an unexpired key that opens without a password is opened.
            if (shakeTriggered) {
                if (ByteUtil.isExpired(item)) {
                    scanning = false;
                    notifyError(1008, -3002, item);
                    return;
                }
                if (item.openNoPassword) {
                    MiaodLog.info("MiaodouKeyAgent", "Shake shake discoveryed");
                    retried = false;
                    startOpenDoorFlow(item, true);
                    return;
                }
                scanning = false;
                notifyError(1008, -3002, item);
                return;
            }

            // Any other scan result opens the found key at once, through the 5 s gate, with a
            // fresh retry allowance.
            MiaodLog.info("MiaodouKeyAgent", "on discovery and connect item");
            retried = false;
            startOpenDoorFlow(item, true);
        }

        @Override
        public void not_discovery() {
            // A front scan miss gives 1009/-2009. Otherwise, with a listener and no background
            // scan, it gives 1009/-2009 if scanning was set, or 1008/-2003 if not.
            if (findingKey) {
                notifyError(1009, -2009, null);
                findingKey = false;
            } else {
                if (actionListener != null && !pendingScan) {
                    if (scanning) {
                        notifyError(1009, -2009, null);
                    } else {
                        notifyError(1008, -2003, null);
                    }
                } else if (!pendingScan) {
                    Log.e("MiaodouKeyAgent", "Error: Is listener inited?");
                }
            }

            // On every miss the transport is stopped and both scan flags are cleared.
            bluetoothManager.stopTransport();
            scanning = false;
            pendingScan = false;
        }

        @Override
        public void write_desdone() {
            Log.i("MiaodouKeyAgent", "BLE write des done");
            // For NRF keys the packet is sent here, since connected starts service discovery for
            // them instead of sending.
            sendKeyData();
        }

        @Override
        public void connected() {
            // A connection ends any background scan.
            pendingScan = false;
            // NRF keys start service discovery and send later; other types sleep the configured
            // write delay on this callback's thread, then send at once.
            if (mKey != null && (mKey.type == MDVirtualKey.BLE_TYPE_NRF_C || mKey.type == MDVirtualKey.BLE_TYPE_NRF_H)) {
                bluetoothManager.discoverServices();
                MiaodLog.info("MiaodouKeyAgent", "Device connected and write begin");
            } else {
                //延时处理
                AppUtil.sleep(GattSettings.getWriteDelay());
                MiaodLog.info("MiaodouKeyAgent", "Device connected and write begin");
                sendKeyData();
            }
        }

        @Override
        public void disconnected() {
            // Drops a partial answer so bytes from the next connection start a fresh buffer.
            receivedBytes = null;
            if (GattSettings.isNotReCreateGatt()) {
                bluetoothManager.resumeServices();
            } else {
                bluetoothManager.pauseServices();
            }
            scanning = false;
            if (actionListener != null) {
                actionListener.onDisconnect();
            }
        }

        @Override
        public void not_connected(int errorCode) {
            MiaodLog.error("MiaodouKeyAgent", "Connect or write error,code:" + errorCode + " had retry " + retried);

            if (!retried) {
                // Only -2004 and -2015 are retried, and only once. retried is cleared again only
                // when a new open starts from discovery or openDoor. openingDoor is cleared here
                // because startOpenDoorFlow sets it again. Setting lastResponseTime to now makes
                // the -2015 retry wait about the full 5000 ms. The open timeout is cancelled here
                // and armed again when the retry runs.
                if (errorCode == -2004 || errorCode == -2015) {
                    retried = true;
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    scanning = false;
                    pendingScan = false;
                    openingDoor = false;
                    lastResponseTime = System.currentTimeMillis();
                    MiaodLog.info("MiaodouKeyAgent", "Retry connect!");
                    if (errorCode == -2004) {
                        // A -2004 retry runs 100 ms later, without the 5 s gate.
                        startOpenDoorFlow(mKey, false);
                    } else {
                        startOpenDoorFlow(mKey, true);
                    }
                    return;
                }
            }

            // Errors during a background scan are not reported; the transport is stopped and the
            // flags are cleared either way.
            if (!pendingScan) {
                notifyError(1008, errorCode, mKey);
            }
            bluetoothManager.stopTransport();
            scanning = false;
            pendingScan = false;
        }
    };

    /**
     * 发送开门命令
     */
    private static void sendKeyData() {
        // Picks the write path by key type; a null mKey is only logged, and the attempt is left to
        // the timeout.
        if (mKey != null) {
            MiaodLog.debug("MiaodouKeyAgent", "！！！send begin " + (System.currentTimeMillis() - openStartTime));

            switch (mKey.type) {
                case MDVirtualKey.BLE_TYPE_NONE:
                case MDVirtualKey.BLE_TYPE_CJ:
                    writeSingleData();
                    break;
                case MDVirtualKey.BLE_TYPE_NRF_C:
                case MDVirtualKey.BLE_TYPE_NRF_H:
                    if (bBleResponseNeeded) {
                        writeNrfWithResponse();
                    } else {
                        writeNrfWithoutResponse();
                    }
                    break;
                case MDVirtualKey.BLE_TYPE_CSR:
                    writeCsrData();
                    break;
            }
        } else {
            MiaodLog.debug("MiaodouKeyAgent", "Key error");
        }
    }

    /**
     * 写入单次数据
     */
    private static void writeSingleData() {
        // CJ keys send the whole packet in one framed write; an IOException is only logged.
        byte[] bytes = MDKeyProtocol.getInstance().buildPacket(mKey);
        if (bytes != null) {
            try {
                bluetoothManager.writeData(PacketBuilder.frame(bytes));
            } catch (IOException e) {
                MiaodLog.debug("MiaodouKeyAgent", e.toString());
            }
        }
    }

    /**
     * 写入NRF数据
     */
    private static void writeNrfWithResponse() {
        // Splits the packet into 16-byte blocks, queues them and flushes the queue: a 48-byte
        // packet gives 48 / 16 = 3 blocks, passed to extractBlock as 0, 1 and 2.
        byte[] bytes = MDKeyProtocol.getInstance().buildPacket(mKey);
        int size = bytes.length / 16;
        MiaodLog.info("MiaodouKeyAgent", "write data list size " + size);
        // Clearing first drops any blocks still queued from an earlier attempt before the new ones
        // are added.
        bluetoothManager.clearPendingWrites();
        for (int i = 0; i < size; i++) {
            bluetoothManager.queueWrite(PacketBuilder.extractBlock(bytes, i));
        }
        bluetoothManager.flushPendingWrites();
    }

    /**
     * 写入数据，无回应
     */
    private static void writeNrfWithoutResponse() {
        // Writes each block directly and sleeps the configured write delay after each, blocking
        // the calling thread; with a delay of d ms, n blocks take about n × d ms.
        byte[] bytes = MDKeyProtocol.getInstance().buildPacket(mKey);
        int listSize = bytes.length / 16;
        MiaodLog.info("MiaodouKeyAgent", "write data without response, list size " + listSize);
        bluetoothManager.clearPendingWrites();
        for (int i = 0; i < listSize; i++) {
            bluetoothManager.writeNrf(PacketBuilder.extractBlock(bytes, i));
            SystemClock.sleep(GattSettings.getWriteDelay());
        }
        MiaodLog.info("MiaodouKeyAgent", "write data done");
    }

    /**
     * 写入CSR数据
     */
    private static void writeCsrData() {
        // CSR blocks are written with a fixed 10 ms pause, so a 64-byte packet of 4 blocks spends
        // about 40 ms sleeping.
        byte[] bytes = MDKeyProtocol.getInstance().buildPacket(mKey);
        int size = bytes.length / 16;
        for (int i = 0; i < size; i++) {
            bluetoothManager.writeCsr(PacketBuilder.extractBlock(bytes, i));
            AppUtil.sleep(10L);
        }
    }

    /**
     * Stores a success record, clears openingDoor, resumes services if the protocol asks for a
     * disconnect, then reports 1008; it is called only from handleParseResult after the listener
     * check.
     */
    private static void onOpenComplete(boolean disconnect) {
        Log.i("MiaodouKeyAgent", "on complete");
        MiaodLog.info("MiaodouKeyAgent", "open door done, time spend: " + (lastResponseTime - openStartTime));
        if (lastResponseTime - openStartTime > 4000) {
            MiaodLog.info("MiaodouKeyAgent", "Take too much time");
        }

        // A gap above 99 999 ms is taken as bad timing and saved as 0; for example, an
        // openStartTime still at 0 gives a gap as large as the clock itself. A gap of 2 300 ms is
        // saved as is, while 4 500 ms is saved and also logged as slow.
        if (lastResponseTime - openStartTime > 99999) {
            MiaodLog.info("MiaodouKeyAgent", "Time error, done at " + lastResponseTime + " begin at " + openStartTime);
            saveOpenRecord(1, 0, 0);
        } else {
            saveOpenRecord(1, lastResponseTime - openStartTime, 0);
        }
        openingDoor = false;
        if (disconnect) {
            Log.i("MiaodouKeyAgent", "Try to disconnect");
            bluetoothManager.resumeServices();
        }
        actionListener.onComplete(1008, mKey);
    }

    /**
     * Parses the gathered answer for mKey and maps the status: "0" means success, "2" gives -2003,
     * "1" or any other text gives error code 0, and empty gives -2007; a missing key gives -3005.
     */
    private static void handleParseResult() {
        timeoutHandler.removeCallbacks(timeoutRunnable);//取消掉开门超时
        if (mKey != null) {
            String resultStatus = MDKeyProtocol.getInstance().parseResponse(receivedBytes, mKey);

            MiaodLog.info("MiaodouKeyAgent", "parsing status: " + resultStatus);
            // Cleared right after parsing, so the next chunk starts a new answer.
            receivedBytes = null;
            if (AppUtil.isNotEmpty(resultStatus)) {
                if (resultStatus.equals("0")) {
                    if (actionListener != null) {
                        onOpenComplete(MDKeyProtocol.getInstance().shouldDisconnect());
                    } else {
                        MiaodLog.error("MiaodouKeyAgent", "Error! is listener inited?");
                    }
                } else if (resultStatus.equals("1")) {
                    notifyError(1008, 0, mKey);
                } else if (resultStatus.equals("2")) {
                    notifyError(1008, -2003, mKey);
                } else {
                    notifyError(1008, 0, mKey);
                }
            } else {
                notifyError(1008, -2007, mKey);//转换错误
            }
        } else {
            Log.e("MiaodouKeyAgent", "Null key error");
            notifyError(1008, -3005, mKey);
        }

        // Scanning is cleared whatever the answer was.
        scanning = false;
    }

    private static String readAppKey(Context context) {
        return readMetaData(context, "MIAODOU_APP_KEY");
    }

    /**
     * Reads a string from the application's manifest meta-data; returns null when the entry or the
     * meta-data is absent, and also reports -2008 when the package lookup fails.
     */
    private static String readMetaData(Context context, String tag) {
        String appKey = null;
        try {
            ApplicationInfo appInfo = context
                    .getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                appKey = appInfo.metaData.getString(tag);
            }
        } catch (PackageManager.NameNotFoundException e) {
            notifyError(1008, -2008, null);
            e.printStackTrace();
        }
        return appKey;
    }

    /**
     * "AABBCCDDEEFF" becomes "AA:BB:CC:DD:EE:FF", and characters after the twelfth are ignored; a
     * string that is shorter, empty or already has a colon gives null.
     */
    private static String formatMacAddress(String macAddress) {
        StringBuilder sb = new StringBuilder();
        if (AppUtil.isNotEmpty(macAddress) && macAddress.length() >= 12
                && macAddress.indexOf(":") == -1) {
            sb.append(macAddress.substring(0, 2)).append(":");
            sb.append(macAddress.substring(2, 4)).append(":");
            sb.append(macAddress.substring(4, 6)).append(":");
            sb.append(macAddress.substring(6, 8)).append(":");
            sb.append(macAddress.substring(8, 10)).append(":");
            sb.append(macAddress.substring(10, 12));
            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * Called with successRate 1 and a duration for a success, or with 0 and an error code for a
     * failure; the record id is the current time in ms, and nothing is saved when the store
     * refuses that id.
     */
    private static void saveOpenRecord(int successRate, long time, int errorCode) {
        RecordStore store = new RecordStore(appContext);
        String key = String.valueOf(System.currentTimeMillis());
        if (!store.addRecord(key)) {
            MiaodLog.info("MiaodouKeyAgent", "Add Open door saved failed");
        } else {
            OpenDoorInfo doorInfo = OpenDoorInfo
                    .createOpenDetailRecord(mKey, successRate, time, errorCode);

            // Online, the record is uploaded now under its id; offline, its JSON is kept in a
            // cache file under the same id for syncOpenDoorInfos to send later.
            if (AppUtil.isNetworkAvailable(appContext)) {
                MiaodLog.info("MiaodouKeyAgent", "Open door saved");
                String content = " [ " + JsonHelper.toJson(doorInfo) + " ] ";
                new RegOpenLogTask(
                        appContext, null).execute2(new String[]{content, key});
            } else {
                CacheFile cacheFile = new CacheFile(appContext, key);
                cacheFile.writeFile(JsonHelper.toJson(doorInfo));
            }
        }
    }

    /**
     * Assigns CJ, NRF_C or NRF_H only: a pid " blzxc01 " trims and upper-cases to contain the
     * first marker and becomes NRF_C, while a null, empty or unmatched pid becomes CJ.
     */
    private static void classifyKeyType(MDVirtualKey key) {
        //new nrf or old nrf, or cj?
        if (key.pid == null || key.pid.length() == 0) {
            key.type = MDVirtualKey.BLE_TYPE_CJ;
        } else {
            String pid = key.pid.trim().toUpperCase();
            if (pid.contains(firstPidMarker)) {
                key.type = MDVirtualKey.BLE_TYPE_NRF_C;
            } else if ((pid.contains(secondPidMarker))) {
                key.type = MDVirtualKey.BLE_TYPE_NRF_H;
            } else {
                key.type = MDVirtualKey.BLE_TYPE_CJ;
            }
        }
    }

    /**
     * During a background scan nothing happens, and -2006 is only logged. Any other code sets
     * lastResponseTime, which delays the next open by up to 5 s. It also fires both onError
     * overloads and saves a failure record when a listener is set, and resumes services unless
     * NotReCreateGatt is set.
     */
    private static void notifyError(int action, int errorCode, MDVirtualKey key) {
        Log.e("MiaodouKeyAgent", "onErrorAdapter " + errorCode);
        if (!pendingScan) {
            if (errorCode == -2006) {
                MiaodLog.info("MiaodouKeyAgent", "DEVICE_DISCONNECT");
            } else {
                lastResponseTime = System.currentTimeMillis();//上次响应时间
                // -2028 keeps openingDoor and the armed timeout, so that attempt can still
                // complete or time out.
                if (errorCode != -2028) {
                    openingDoor = false;
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                }
                if (actionListener != null) {
                    actionListener.onError(action, errorCode);
                    actionListener.onError(action, errorCode, key);//自带参数的回调
                    saveOpenRecord(0, 0, errorCode);
                }
                //报错需要resume
                if (!GattSettings.isNotReCreateGatt() && bluetoothManager != null) {
                    bluetoothManager.resumeServices();
                }
            }
        }
    }

    /**
     * 开门流程开始
     *
     * @param item      要开门的item对象
     * @param autoStart 是否等待距上次响应满5秒后执行
     */
    private static void startOpenDoorFlow(MDVirtualKey item, boolean autoStart) {
        MiaodLog.info("MiaodouKeyAgent", "OpenDoorFlowBegin begin");
        // Set first, so openDoor, scanDevices and the shake path report busy from here on.
        openingDoor = true;
        classifyKeyType(item);
        mKey = item;

        // 取消注册
        if (openDoorRunnable != null) {
            // Removing a pending run keeps a single scheduled attempt when a flow is restarted, as
            // a retry does.
            openDoorHandler.removeCallbacks(openDoorRunnable);
        }

        if (autoStart) {
            // With the last answer 1 200 ms ago, waitTime = 5 000 - 1 200 = 3 800 ms; after 6 000
            // ms it is negative and the run is posted at once.
            long waitTime = 5000 - (System.currentTimeMillis() - lastResponseTime);
            if (waitTime > 0) {
                openDoorHandler.postDelayed(openDoorRunnable, waitTime);
            } else {
                // 开门指令发送,避免ui线程阻塞
                openDoorHandler.post(openDoorRunnable);
            }
        } else {
            openDoorHandler.postDelayed(openDoorRunnable, 100);
        }
    }

    private static Handler openDoorHandler = new Handler();

    /**
     * 处理蓝牙返回数据
     *
     * @param buffer
     */
    private static void handleReadData(byte[] buffer, int size) {
        // Without a current key the bytes are ignored.
        if (mKey != null) {
            switch (mKey.type) {
                case MDVirtualKey.BLE_TYPE_NONE:
                case MDVirtualKey.BLE_TYPE_CJ:
                    // CJ answers may come in several chunks, which are appended until the buffer
                    // is longer than 8 bytes and ends with the "95B4" tail.
                    byte[] chunk = ByteUtil.copyRange(buffer, 0, size);
                    if (chunk != null) {
                        receivedBytes = ByteUtil.concat(receivedBytes, chunk);
                    }

                    if (receivedBytes != null && receivedBytes.length > 8) {
                        String resultStatus = new String(ByteUtil.copyRange(receivedBytes, receivedBytes.length - 4, 4));
                        if (AppUtil.isNotEmpty(resultStatus)) {
                            //data over
                            if (resultStatus.equals("95B4")) {
                                // Keeps the body without its 4-byte head and 4-byte tail: a
                                // 20-byte buffer is asked for 12 bytes from offset 4.
                                receivedBytes = ByteUtil.copyRange(receivedBytes, 4, receivedBytes.length - 8);
                                handleParseResult();
                            }
                        }
                    }
                    break;
                case MDVirtualKey.BLE_TYPE_NRF_C:
                case MDVirtualKey.BLE_TYPE_NRF_H:
                case MDVirtualKey.BLE_TYPE_CSR:
                    // NRF and CSR chunks are appended, but the type is read from the latest chunk
                    // only; each chunk either completes the answer or fails it with -2007, with no
                    // waiting for more chunks.
                    receivedBytes = PacketBuilder.appendPadded(receivedBytes, buffer);
                    MiaodLog.info("MiaodouKeyAgent", "Final parsing resbytes " + AppUtil.bytesToHex(receivedBytes));
                    if (receivedBytes != null) {
                        String blockType = PacketBuilder.extractType(buffer);

                        MiaodLog.info("MiaodouKeyAgent", "Parsed tair" + blockType);
                        if (AppUtil.isNotEmpty(blockType) && (blockType.equals("FF") || blockType.equals("03") || blockType.equals("00"))) {
                            handleParseResult();
                        } else {
                            MiaodLog.info("MiaodouKeyAgent", "Parsing failed");
                            notifyError(1008, -2007, mKey);//转换错误
                        }
                    } else {
                        notifyError(1008, -2007, mKey);
                    }
                    break;
            }
        }
    }

    public static boolean checkBluetoothEnable() {
        // Also false when the device has no Bluetooth adapter at all.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * 检测蓝牙是否存在
     *
     * @return
     */
    public static boolean checkBluetoothExist() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return (mBluetoothAdapter != null);
    }

    public static void disableToast() {
        TimeUtil.toastEnabled = false;
    }

    public static void enableToast() {
        TimeUtil.toastEnabled = true;
    }

    /**
     * Starts the advertisement request only when needSurprise is set, and the list comes back
     * through surpriseCallback; appContext must already be set by init.
     */
    public static void getSurprise(String community, String userId,
                                   String appPackage) {
        if (needSurprise) {
            new AdvertisementRequestTask(appContext, null, surpriseCallback)
                    .execute2(new String[]{userId, community, appPackage});
        } else {
            MiaodLog.info("MiaodouKeyAgent", "Promotion not needed");
        }
    }

    /**
     * Runs its setup once, and again after unregisterMiaodouAgent. If the class check fails,
     * initialized stays false and every openDoor call stops at its initialized check.
     */
    public static synchronized void init(Context context) {
        // The application context is taken from the given context, so an Activity may be passed
        // without being kept.
        Log.w("MiaodouKeyAgent", "Miaodou SDK version " + JAR_VERSION + " init begin, Package name: " + context.getPackageName());
        MiaodLog.info("MiaodouKeyAgent", "Miaodou Sdk init time: "
                + Calendar.getInstance().get(Calendar.YEAR)
                + (Calendar.getInstance().get(Calendar.MONTH) + 1)
                + Calendar.getInstance().get(Calendar.DATE)
                + Calendar.getInstance().get(Calendar.HOUR_OF_DAY));

        ProguardChecker checker = new ProguardChecker();
        if (checker.iAmProguarded()) {
            notifyError(1010, -4001, null);//请保证喵兜SDK类不被混淆
            Log.e("MiaodouKeyAgent", "-keep public com.dalretec.miaodou.sdk.** { *;}");
        } else {
            Log.i("MiaodouKeyAgent", "Class name : " + checker.getClass().getSimpleName());
            TimeUtil.setPackageName(context.getPackageName());
            // Setup runs once per initialized cycle; a call while already initialized only
            // refreshes the package name in TimeUtil.
            if (!initialized) {

                appContext = context.getApplicationContext();
                if (appContext != null) {
                    //初始化服务
                    bluetoothManager = MDBluetoothManager.getInstance(appContext);//单例获取蓝牙管理器
                }

                loadNativeLibrary();
                appKey = readAppKey(context);

                // Offline records from earlier sessions are uploaded on a background thread.
                new Thread(syncOpenDoorRunnable).start();
                uploadFirstUseRecord();
                sensorManager = (SensorManager) context
                        .getSystemService(Context.SENSOR_SERVICE);
                vibrator = (Vibrator) context
                        .getSystemService(Context.VIBRATOR_SERVICE);
                // The accelerometer listener is registered whatever needSensor is, since the
                // switch is checked only when a shake is handled.
                sensorManager.registerListener(sensorListener, sensorManager
                        .getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
                // Zero times let the first open skip the 5 s wait, because the gap to time 0 is
                // far above 5 000 ms.
                openStartTime = 0;
                lastResponseTime = 0;

                initialized = true;
            }
        }
    }

    /**
     * Splits data on "&#" and needs at least 7 fields: 0 id, 1 expiry date, 2 server, 3 and 4
     * decrypted with getDBKey(id), 5 address, 6 pid. With fewer fields or empty data, only the
     * user fields or none are set.
     */
    public static synchronized MDVirtualKey makeVirtualKey(Context context, String userId, String userName, String community, String data) {
        MDVirtualKey newKey = new MDVirtualKey();
        if (AppUtil.isNotEmpty(data)) {
            String[] tempdata = data.split("&#");
            newKey.userId = userId;
            newKey.name = userName;
            newKey.community = community;
            if (tempdata.length >= 7) {
                try {
                    newKey.id = tempdata[0];//id
                    newKey.address = tempdata[5];//address
                    newKey.server_ssid = tempdata[2];//server
                    newKey.server_id = NativeCryptUtil.decrypt(MDVirtualKey.getDBKey(newKey.id), tempdata[3]);
                    newKey.dataPassword = NativeCryptUtil.decrypt(MDVirtualKey.getDBKey(newKey.id), tempdata[4]);
                    newKey.time = tempdata[1];
                    newKey.id2 = newKey.getID2();
                    newKey.appKey = appKey;
                    newKey.appPackage = context.getPackageName();
                    newKey.pid = tempdata[6];
                    classifyKeyType(newKey);
                    MiaodLog.debug("MiaodouKeyAgent", "key id: " + newKey.pid + " type: " + newKey.type);

                    // Builds today as year × 10000 + month × 100 + day, so March 7 of year Y gives
                    // Y × 10000 + 307; a key whose date number is smaller is marked invalid.
                    int current = Calendar.getInstance().get(Calendar.YEAR) * 10000
                            + (Calendar.getInstance().get(Calendar.MONTH) + 1) * 100
                            + Calendar.getInstance().get(Calendar.DATE);
                    if (newKey.time != null && current > Integer.valueOf(newKey.time)) {
                        newKey.invalid = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return newKey;
    }

    @Deprecated
    public static void myDeviceIsCorH(boolean myDeviceIsCorH) {
        Log.e("MiaodouKeyAgent", "Deprecated!");
    }

    /**
     * Synchronized entry that builds the key from the data string; an expired date reports -2018
     * before any Bluetooth work.
     */
    public static synchronized void openDoor(Context context, String userId, String userName, String community, String data) {
        if (!initialized) {
            Log.e("MiaodouKeyAgent", "ERROR:Is sdk initialized?");
            return;
        }

        if (openingDoor) {
            notifyBusy();
            return;
        }

        MDVirtualKey key = makeVirtualKey(context, userId, userName, community, data);
        MiaodLog.info("MiaodouKeyAgent", " synchronized open door begin");
        if (!key.invalid) {
            openDoor(key);
        } else {
            notifyError(1008, -2018, key);//表示钥匙过期
        }

    }

    /**
     * 开门
     *
     * @param item 虚拟钥匙
     */
    public static void openDoor(MDVirtualKey item) {

        // A null key is reported even before the init check.
        if (item == null) {
            notifyError(1008, -3005, null);
            return;
        }

        if (!initialized) {
            Log.e("MiaodouKeyAgent", "ERROR:Is sdk initialized?");
        } else if (openingDoor) {
            notifyBusy();
        } else {
            MiaodLog.info("MiaodouKeyAgent", "Open door");
            pendingScan = false;
            classifyKeyType(item);
            // mKey is set before the app key and validity checks, so their errors and the failure
            // records carry this key.
            mKey = item;
            MiaodLog.debug("MiaodouKeyAgent", "Opendoor begin,key id: " + mKey.pid + " type: " + mKey.type);
            if (TextUtils.isEmpty(appKey)) {
                MiaodLog.error("MiaodouKeyAgent", "APP_KEY can not be empty");
                notifyError(1008, -1000, item);//缺少APP_KEY
                return;
            }

            if (MDNativeKeyUtil.isInvalid(item)) {
                notifyError(1008, -2018, item);
                return;
            }

            if (!checkBluetoothExist()) {
                notifyError(1008, -2019, null);
            }

            // With Bluetooth on and an address present, the flow starts through the 5 s gate;
            // otherwise -2001 or -2002 is reported.
            if (checkBluetoothEnable()) {
                if (!TextUtils.isEmpty(item.address)) {
                    retried = false;

                    startOpenDoorFlow(item, true);
                } else {
                    MiaodLog.error("MiaodouKeyAgent", "target device's mac address is empty");
                    notifyError(1008, -2001, item);//缺少mac
                }
            } else {
                MiaodLog.error("MiaodouKeyAgent", "device's bluetooth not open");
                notifyError(1008, -2002, item);
            }
        }


    }

    /**
     * 开门
     *
     * @param key           虚拟钥匙
     * @param needPromotion 是否需要广告
     */
    public static void openDoor(MDVirtualKey key, boolean needPromotion) {
        if (!initialized) {
            Log.e("MiaodouKeyAgent", "ERROR:Is sdk initialized?");
        } else if (openingDoor) {
            notifyBusy();
        } else {
            openDoor(key);
            needSurprise = needPromotion;
        }
    }

    /**
     * 前置扫描
     */
    public static void scanDevices() {
        MiaodLog.info("MiaodouKeyAgent", "Scan Device");
        // A call during a background scan only clears that flag and reports scanning; no new scan
        // starts.
        if (pendingScan) {
            pendingScan = false;
            if (actionListener != null) {
                actionListener.scaningDevices();
            }
        } else if (openingDoor) {
            notifyBusy();
        } else if (mPreScanKey == null || isScanExpired()) {
            scanning = true;
            findingKey = true;
            mPreScanKey = null;
            MiaodLog.info("MiaodouKeyAgent", "Scan device begin");
            bluetoothManager.startScan();
            if (actionListener != null) {
                actionListener.scaningDevices();
            }
        } else {
            MiaodLog.info("MiaodouKeyAgent", "Already got a key!");
            if (actionListener != null) {
                actionListener.findAvaliableKey(mPreScanKey);
            }
        }
    }

    public static void setDebugMode(int mode) {
        MiaodLog.enableForDate(mode);
    }

    public static void setMDActionListener(MDActionListener listener) {
        actionListener = listener;
    }

    /**
     * 配置是否需要传感器功能，默认为不需要，配合setSensorThreshold控制传感器触发检测
     *
     * @param need
     */
    public static void setNeedSensor(Boolean need) {
        MiaodouKeyAgent.needSensor = need;
    }

    public static void setNeedSurprise(boolean needSurprise) {
        MiaodouKeyAgent.needSurprise = needSurprise;
    }

    /**
     * 设置不需要重复创建Gatt对象
     */
    public static void setNotReCreateGatt(boolean value) {
        GattSettings.setNotReCreateGatt(value);
    }

    /**
     * 配置传感器触发检测变化阈值，默认为16
     *
     * @param value
     */
    public static void setSensorThreshold(int value) {
        sensorThreshold = value;
    }

    /**
     * initialized is cleared, so a later init() registers the sensor listener and sets the agent
     * up again.
     */
    public static synchronized void unregisterMiaodouAgent() {
        initialized = false;
        actionListener = null;
        needSensor = false;
        releaseBluetooth();
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }

        if (bluetoothManager != null) {
            bluetoothManager.close();
        }
    }

    private static SensorManager sensorManager;//传感器管理器
    private static Vibrator vibrator;//手机震动

    /**
     * A load failure is an Error, not an Exception, which is why Error is caught; it is printed
     * and init tries again later.
     */
    private static void loadNativeLibrary() {
        if (!libraryLoaded) {
            try {
                System.loadLibrary("miaodou_key_1");
                libraryLoaded = true;
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 通知忙
     */
    private static void notifyBusy() {
        MiaodLog.error("MiaodouKeyAgent", "当前正在开门,请稍候...");
    }

    /**
     * 释放蓝牙
     */
    private static void releaseBluetooth() {
        try {

            bluetoothManager.stopTransport();
            bluetoothManager.unbindServices();
            bluetoothRegistered = false;
        } catch (Exception e) {
            // pass
        }
    }

    /**
     * 注册蓝牙
     *
     * @param activity
     */
    public static void registerBluetooth(Activity activity) {
        MiaodLog.info("MiaodouKeyAgent", "Reg bt begin");
        if (bluetoothManager != null && !bluetoothRegistered) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && !adapter.isEnabled()) {

                Intent btintent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(btintent, 1028);

            }
            bluetoothManager.initBluetooth();
            bluetoothManager.registerReceiver();
            bluetoothManager.setListener(bluetoothListener);
            bluetoothManager.stopTransport();
            bluetoothRegistered = true;
        }
    }

    /**
     * 传感器事件
     */
    private static SensorEventListener sensorListener = new SensorEventListener() {

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        // Any axis beyond the threshold counts as a shake: values {3, 17.2, 9.8} trigger at 16
        // because |17.2| > 16.
        public void onSensorChanged(SensorEvent event) {
            int sensorType = event.sensor.getType();
            float[] values = event.values;

            if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                if ((Math.abs(values[0]) > sensorThreshold
                        || Math.abs(values[1]) > sensorThreshold || Math.abs(values[2]) > sensorThreshold)) {

                    if (openingDoor) {
                        notifyBusy();
                    } else {
                        if (TextUtils.isEmpty(appKey)) {
                            MiaodLog.error("MiaodouKeyAgent", "APP_KEY can not be empty");
                            notifyError(1008, -1000, null);//缺少APP_KEY
                            return;
                        }
                        // The scan is started from shakeHandler on its own thread rather than
                        // inside the sensor callback.
                        shakeHandler.sendEmptyMessage(1);
                    }
                }
            }
        }
    };

    /**
     * 摇一摇Handler
     */
    private static Handler shakeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                if (keyList == null) {
                    MiaodLog.error("MiaodouKeyAgent", "key list is null");
                } else {
                    // A shake overrides a background scan.
                    if (pendingScan) {
                        pendingScan = false;
                    }
                    MiaodLog.info("MiaodouKeyAgent", "shake shake in");
                    if (!scanning
                            && keyList != null
                            && keyList.size() > 0
                            && bluetoothManager.isBluetoothEnabled()
                            && needSensor) {
                        scanning = true;
                        shakeTriggered = true;
                        // Vibrates for 500 ms to confirm the shake before scanning starts.
                        vibrator.vibrate(500);
                        bluetoothManager.startScan();
                        if (actionListener != null) {
                            actionListener.scaningDevices();
                        }
                    } else {
                        MiaodLog.info("MiaodouKeyAgent", "shake shake ingroned isScaning ? " + scanning + " ");
                        // -2013 is reported only when no scan is running and the switch is on, so
                        // the cause is an empty key list or Bluetooth being off.
                        if (!scanning && needSensor) {
                            notifyError(1008, -2013, null); //感应开关未开启
                        }
                    }
                }
            }
        }
    };

    /**
     * Plays the default notification sound through appContext, so init must have run first.
     */
    protected void playTips() {
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone ringtone = RingtoneManager.getRingtone(
                appContext.getApplicationContext(), uri);
        ringtone.play();
    }

}
