/*
 * Exercises the door-key SDK the way the app uses it. It covers key parsing, typing and expiry,
 * building and framing a packet and reading the answer, the encrypted user cache, and the agent's
 * lifecycle from receiver and advert callbacks to unregistering. It also covers an offline open
 * log that is sent once the SDK is set up again, and open records uploaded in batches. Tests that
 * need a logged-in main screen get one from OpenDoorFragmentTest.loggedIn. Server-side effects are
 * read from the Backend rule's tables and polled with waitUntil, because uploads run
 * asynchronously.
 */
package com.tortano.handheldneighbor.ui;

import static com.tortano.handheldneighbor.Host.waitUntil;
import static com.tortano.handheldneighbor.ui.OpenDoorFragmentTest.loggedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.common.util.CryptoUtil2;
import com.dalretec.miaodou.sdk.common.util.NativeCryptUtil;
import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;
import com.dalretec.miaodou.sdk.core.model.BigSurprise;
import com.dalretec.miaodou.sdk.core.model.MDUser;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;
import com.dalretec.miaodou.sdk.core.packet.PacketBuilder;
import com.dalretec.miaodou.sdk.core.protocol.MDKeyProtocol;
import com.dalretec.miaodou.sdk.core.protocol.MDNativeKeyUtil;
import com.tortano.handheldneighbor.Host;
import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.bean.OpenDoorRecord;
import com.tortano.handheldneighbor.dao.MyDBManager;
import com.tortano.handheldneighbor.http.HttpApi;
import com.tortano.handheldneighbor.stub.DoorLock;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DoorKeySdkTest {

    @Rule
    public final Host.Backend backend = new Host.Backend();

    /** Key data as the backend sends it (VirtualKey.keyId) for lock 10000002, valid through this day. */
    private static MDVirtualKey key(String day, String pid) {
        // Both encrypted fields are encrypted with the DB key of the lock the data names,
        // 10000002, so makeVirtualKey can read them back as the server id 5A3C11F1 and the data
        // password 8D0E6B2F4C1A9357 that the key test asserts. The fields are joined by &# in this
        // order: lock id, last day, a fixed text, server id, data password, mac address, pid.
        String secret = MDVirtualKey.getDBKey("10000002");
        return MiaodouKeyAgent.makeVirtualKey(RuntimeEnvironment.getApplication(), "13800000001", "Building 1 door", "1",
                "10000002&#" + day + "&#SmartKey_02B&#" + NativeCryptUtil.encrypt(secret, "5A3C11F1") + "&#"
                        + NativeCryptUtil.encrypt(secret, "8DA8A0CFD8F74872") + "&#0A1B2C3D4E02&#" + pid);
    }

    private static String day(int fromToday) {
        // Formats now plus whole days as yyyyMMdd in the local zone: day(0) is today and day(-1)
        // is yesterday. The long literal keeps fromToday times a day's milliseconds in long
        // arithmetic.
        return new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + fromToday * 86400000L));
    }

    @Test
    public void initReportsTheFirstUseOnceAndSendsTheLogOfAnOpenMadeOffline() throws Exception {
        MainActivity main = loggedIn();
        ConnectivityManager network = (ConnectivityManager) main.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // The online network info is kept so it can be restored later; clearing it makes the
        // device look offline while the door is opened.
        shadowOf(network).setActiveNetworkInfo(null);
        DoorLock.place(backend.server, "10000001");
        // The open succeeds offline, but no open log reaches the server yet.
        assertTrue(OpenDoorFragmentTest.opened(OpenDoorFragmentTest.open(main.findViewById(R.id.lv_key), "East gate")));
        assertEquals(0, backend.server.table("sdk_open_logs").size());

        shadowOf(network).setActiveNetworkInfo(online);
        // The main screen closes (as on logging out) and opens again: the SDK is set up again.
        MiaodouKeyAgent.unregisterMiaodouAgent();
        Host.start(new Intent(main, MainActivity.class));
        // Setting the SDK up again with the network back sends the stored open log, which carries
        // the opened lock's mac address.
        waitUntil(() -> backend.server.table("sdk_open_logs").size() == 1);
        assertEquals("0A1B2C3D4E01", backend.server.table("sdk_open_logs").getJSONObject(0).getString("mac"));
        JSONArray firstUses = backend.server.table("sdk_first_uses");
        // The SDK has been set up twice, at login and again at restart, but only one first-use row
        // exists.
        assertEquals(1, firstUses.size());
        assertEquals("handheldneighbor 1.0.0", firstUses.getJSONObject(0).getString("app_key") + " " + firstUses.getJSONObject(0).getString("app_version"));
    }

    @Test
    public void bluetoothIsAskedForThenAdvertsComeAndUnregisteringLetsTheLinkGo() throws Exception {
        MainActivity main = loggedIn();
        String received = main.getPackageName() + ".md.NRF.ACTION_DATA_AVAILABLE";
        assertTrue(shadowOf(main.getApplication()).hasReceiverForIntent(new Intent(received)));
        List<Object> adverts = new ArrayList<>();
        // A dynamic proxy implements the listener, so only the advert callback needs handling. It
        // records the callback's first argument and ignores every other method.
        MiaodouKeyAgent.setMDActionListener((MDActionListener) Proxy.newProxyInstance(MDActionListener.class.getClassLoader(),
                new Class<?>[]{MDActionListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onOpendoorGetSurpirsed")) {
                        adverts.add(args[0]);
                    }
                    return null;
                }));
        MiaodouKeyAgent.setNeedSurprise(true);
        MiaodouKeyAgent.getSurprise("1", "13800000001", main.getPackageName());
        waitUntil(() -> !adverts.isEmpty());
        // The first callback's argument is a list of adverts; only its first entry is checked.
        BigSurprise advert = ((List<BigSurprise>) adverts.get(0)).get(0);
        assertEquals("Spring fair http://api.vendor.example/file/img/fair.png", advert.getRname() + " " + advert.getRcontenturi());

        // An advert request whose answer comes after the host unregistered: the answer is dropped.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MiaodouKeyAgent.getSurprise("1", "13800000001", main.getPackageName());
        MiaodouKeyAgent.unregisterMiaodouAgent();
        assertFalse(shadowOf(main.getApplication()).hasReceiverForIntent(new Intent(received)));
        shadowOf(Looper.getMainLooper()).idle();

        // With Bluetooth disabled, the main screen started after Host.newProcess asks the user to
        // enable it through an activity started for a result.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Host.newProcess();
        MainActivity again = (MainActivity) Host.start(new Intent(main, MainActivity.class));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(again).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void theSdksUserCacheIsEncryptedAndReadBackAndParseKeyListKeepsTheUsersKeys() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A null answer is cached first; the real answer that follows is still stored and read
        // back.
        MDUser.cacheMDUserInfo(context, null);
        MDUser.cacheMDUserInfo(context, new JSONObject("{\"status\":{\"error_code\":0},\"bizobj\":{\"user_id\":\"u1\","
                + "\"mobile\":\"13800000001\",\"token\":\"t1\"}}"));
        // The stored preference must not contain the phone number in clear, so the cache is not
        // plain JSON.
        assertFalse(context.getSharedPreferences("sdk_prefs", Context.MODE_PRIVATE).getString("md_user_info", "").contains("13800000001"));
        MDUser user = MDUser.getUserInfo(context);
        assertEquals("u1 13800000001 t1", user.getUserId() + " " + user.getPhoneNumber() + " " + user.getUserToken());
        // A later answer with only a user id replaces the cached user.
        MDUser.cacheMDUserInfo(context, new JSONObject("{\"status\":{\"error_code\":0},\"bizobj\":{\"user_id\":\"u2\"}}"));
        assertEquals("u2", MDUser.getUserInfo(context).getUserId());

        List<MDVirtualKey> keys = MDVirtualKey.parseKeyList("u1", new JSONObject("{\"bizobj\":[{\"user_id\":\"u1\","
                + "\"serial_num\":\"10000001\",\"validity\":\"20991231\",\"mac\":\"0A1B2C3D4E01\",\"pid\":\"ZXL00001\","
                + "\"lock_name\":\"East gate\",\"key_type\":3,\"status\":1},{\"user_id\":\"u2\",\"serial_num\":\"10000002\"}]}"));
        // Only entries of the given user are kept: the u2 entry is dropped, leaving 1 key.
        assertEquals(1, keys.size());
        assertEquals("10000001 East gate 0A1B2C3D4E01 3", keys.get(0).id + " " + keys.get(0).name + " " + keys.get(0).address + " " + keys.get(0).type);
        // The key comes out invalid although its validity is 20991231.
        assertTrue(keys.get(0).invalid);
    }

    @Test
    public void aKeyIsReadFromItsDataTypedByPidAndExpiresAfterItsLastDay() {
        MDVirtualKey key = key(day(0), "BLZXC00002");
        // The fields decrypted from the key data are asserted together with the type that the pid
        // BLZXC00002 selects.
        assertEquals("5A3C11F1 8DA8A0CFD8F74872 0A1B2C3D4E02 4", key.server_id + " " + key.dataPassword + " " + key.address + " " + key.type);
        assertEquals(8, key.id2.length());
        // A key whose last day is today is still valid, by its own flag and by MDNativeKeyUtil.
        assertFalse(key.invalid || MDNativeKeyUtil.isInvalid(key));
        assertEquals(6, key(day(0), "blzxh1").type);
        assertEquals(3, key(day(0), "ZXL00001").type);
        // A key whose last day was yesterday is invalid.
        assertTrue(key(day(-1), "ZXL00001").invalid);
        assertTrue(MDNativeKeyUtil.isInvalid(key(day(-1), "ZXL00001")));
        // Data with only three fields still gives a key that keeps the user id, with no address.
        MDVirtualKey partial = MiaodouKeyAgent.makeVirtualKey(RuntimeEnvironment.getApplication(), "u1", "Gate", "1", "1&#2&#3");
        assertEquals("u1", partial.userId);
        assertNull(partial.address);
    }

    @Test
    public void thePacketCarriesTheKeysFieldsInFramesAndBlocksAndTheAnswerIsReadWithTheKeysPassword() throws Exception {
        MDVirtualKey key = key("20991231", "BLZXC00002");
        byte[] packet = MDKeyProtocol.getInstance().buildPacket(key);
        // The key's fields are encrypted with the key's data password, so decrypting with that
        // password must give text that begins with the id2, the last day and the server id in the
        // asserted layout.
        assertEquals(48, packet.length);
        assertTrue(new String(CryptoUtil2.decrypt("8DA8A0CFD8F74872", packet), StandardCharsets.UTF_8)
                .startsWith("B8C12408" + key.id2 + "0820991231085A3C11F176B7\0"));
        String framed = new String(PacketBuilder.frame(packet), StandardCharsets.ISO_8859_1);
        // Framing adds a four-character head and tail: 4 + 48 + 4 = 56.
        assertTrue(framed.length() == 56 && framed.startsWith("A8D3") && framed.endsWith("95B4"));
        // The 48-byte packet splits into three blocks, so asking for a fourth block gives null.
        assertEquals("DA00 DA01 DAFF", block(packet, 0) + " " + block(packet, 1) + " " + block(packet, 2));
        assertNull(PacketBuilder.extractBlock(packet, 3));

        // An answer encrypted with the key's data password is read as its status, "0" or "2".
        assertEquals("0", MDKeyProtocol.getInstance().parseResponse(CryptoUtil2.encrypt("8DA8A0CFD8F74872", "B8C1076B7".getBytes()), key));
        assertEquals("2", MDKeyProtocol.getInstance().parseResponse(CryptoUtil2.encrypt("8DA8A0CFD8F74872", "B8C1276B7".getBytes()), key));
        // An answer encrypted with any other password reads as an empty string.
        assertEquals("", MDKeyProtocol.getInstance().parseResponse(CryptoUtil2.encrypt("3F2A9C7D11E04B65", "B8C1076B7".getBytes()), key));
    }

    private static String block(byte[] packet, int index) {
        String block = new String(PacketBuilder.extractBlock(packet, index), StandardCharsets.ISO_8859_1);
        // Shortens a 20-character block to its first two and last two characters so that three
        // blocks fit in one assertion; a block of any other length is returned whole.
        return block.length() == 20 ? block.substring(0, 2) + block.substring(18) : block;
    }

    @Test
    public void openRecordsGoUpInBatchesOfAHundredUntilNoneIsLeft() throws Exception {
        MainActivity main = loggedIn();
        // 150 unsent records are more than one batch of 100, so the upload must go on to send the
        // remaining 50.
        for (int i = 0; i < 150; i++) {
            OpenDoorRecord record = new OpenDoorRecord();
            record.startTime = record.endTime = String.valueOf(System.currentTimeMillis());
            record.userPhone = MyApplication.currentUser.bizobj.tel;
            record.uuid = UUID.randomUUID().toString();
            MyDBManager.db.save(record);
        }
        HttpApi.uploadOpenDoorRecords(main);
        // All 150 records must reach the server.
        waitUntil(() -> backend.server.table("opendoor_records").size() == 150);
        waitUntil(() -> {
            try {
                // No record may still be marked unsent; a failing query counts as not done yet, so
                // the wait keeps polling.
                return MyDBManager.db.selector(OpenDoorRecord.class).where("isupdate", "=", "0").count() == 0;
            } catch (Exception e) {
                return false;
            }
        });
    }
}
