/*
 * Exercises the key list on the main screen, rendered by OpenDoorFragment. It covers loading keys
 * after login and on pull-to-refresh, and opening doors by tap or shake over classic Bluetooth
 * (SPP) or BLE, with the error codes stored in OpenDoorRecord. It also covers renaming and sharing
 * a key, the unit application form, the share expiry pickers, and the banners and top posts above
 * the keys. Doors are DoorLock objects placed on the backend server, whose tables the tests read
 * to see what the app sent and edit to change what it receives. OpenDoorRecordActivityTest reuses
 * loggedIn.
 */
package com.tortano.handheldneighbor.ui;

import static com.tortano.handheldneighbor.Host.click;
import static com.tortano.handheldneighbor.Host.lastToast;
import static com.tortano.handheldneighbor.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXApiImpl;
import com.tortano.handheldneighbor.Host;
import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.bean.ADbean;
import com.tortano.handheldneighbor.bean.OpenDoorRecord;
import com.tortano.handheldneighbor.bean.PostsBean;
import com.tortano.handheldneighbor.bean.SurprisedBean;
import com.tortano.handheldneighbor.bean.TopPosts;
import com.tortano.handheldneighbor.dao.MyDBManager;
import com.tortano.handheldneighbor.stub.DoorLock;
import com.tortano.handheldneighbor.view.ScrollViewPager;

import java.time.Duration;
import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class OpenDoorFragmentTest {

    @Rule
    public final Host.Backend backend = new Host.Backend();
    /**
     * Both fields are set before each test by mainScreen. In keys, positions 0 and 1 hold the
     * banner pager and the top-posts block, and the keys follow.
     */
    private MainActivity main;
    private ListView keys;

    @Before
    public void mainScreen() throws Exception {
        main = loggedIn();
        keys = main.findViewById(R.id.lv_key);
    }

    /** A phone with Bluetooth LE on, an accelerometer and sound, logged in. */
    static MainActivity loggedIn() throws Exception {
        // Registers an accelerometer, which the shake test sends its events through.
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Every sound reports a 500 ms length and no preparation delay, so the open sound can be
        // prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        return Host.logIn("13800000001");
    }

    /** Taps the key with this name; the SDK starts within 5 s (its rest since its last answer). */
    static void tap(ListView keys, String name) throws InterruptedException {
        Thread.sleep(310);
        // Starts at 2 because the first two positions are the header views, not MDVirtualKey, and
        // the cast would fail on them.
        for (int i = 2; i < keys.getCount(); i++) {
            if (name.equals(((MDVirtualKey) keys.getItemAtPosition(i)).name)) {
                // Clicks every key with this name, not only the first.
                keys.performItemClick(null, i, i);
            }
        }
        // Five seconds of main-looper time let the SDK's wait since its last answer run out, so
        // the tapped open starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    static Dialog open(ListView keys, String name) throws InterruptedException {
        tap(keys, name);
        return result();
    }

    /**
     * Takes the latest dialog at the call and waits in real time until its close icon shows, which
     * marks the result as final.
     */
    static Dialog result() throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitUntil(() -> dialog.findViewById(R.id.iv_close).getVisibility() == View.VISIBLE);
        return dialog;
    }

    /**
     * Success and failure are told apart only by the root background: true when its colour equals
     * open_successful.
     */
    static boolean opened(Dialog dialog) {
        return ((ColorDrawable) dialog.findViewById(R.id.ll_root).getBackground()).getColor()
                == dialog.getContext().getResources().getColor(R.color.open_successful);
    }

    private OpenDoorRecord lastRecord() throws Exception {
        // Returns the newest record: xUtils' orderBy with true sorts record_id descending, and
        // findFirst takes the top row.
        return MyDBManager.db.selector(OpenDoorRecord.class).orderBy("record_id", true).findFirst();
    }

    private View row(String name) {
        // Lays the views out first, since only laid-out rows are children of the list. Throws
        // AssertionError when no row has this title.
        Host.layout();
        for (int i = 0; i < keys.getChildCount(); i++) {
            TextView title = keys.getChildAt(i).findViewById(R.id.tv_title);
            if (title != null && name.contentEquals(title.getText())) {
                return keys.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private View menuOf(String name) throws InterruptedException {
        click(row(name).findViewById(R.id.ll_key_show));
        // The row's key-show area opens a popup, and its content view holds the rename and share
        // items.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void theKeysShowAfterLoginWithTheExpiredOneDisabledAndAPullBringsTheServersList() throws Exception {
        // East gate belongs to Sunny Garden. The North gate row is disabled, and tapping it opens
        // no dialog.
        assertEquals("Sunny Garden", Host.text(row("East gate"), R.id.tv_community_name));
        assertTrue(row("Building 1 door").findViewById(R.id.ll_bg).isEnabled());
        assertFalse(row("North gate").findViewById(R.id.ll_bg).isEnabled());
        tap(keys, "North gate");
        assertEquals(null, ShadowDialog.getLatestDialog());

        // Renames the server's first key, then refreshes as a pull would; the list must then show
        // the server's new name.
        backend.server.table("keys").getJSONObject(0).put("name", "Front gate");
        SwipeRefreshLayout pull = main.findViewById(R.id.srl_keylist);
        pull.setRefreshing(true);
        // setRefreshing alone does not call the listener, so it is read from its field and called
        // by hand.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener").onRefresh();
        waitUntil(() -> !pull.isRefreshing());
        row("Front gate");
    }

    @Test
    public void tappingAKeyOpensItsDoorOverSppOrBleAndTheOpenIsRecordedAndReported() throws Exception {
        // Places a lock on the backend for East gate; its opens counter shows how many times the
        // app opened it.
        DoorLock gate = DoorLock.place(backend.server, "10000001");
        Dialog dialog = open(keys, "East gate");
        assertTrue(opened(dialog));
        assertEquals("East gate", ((TextView) dialog.findViewById(R.id.tv_lock_name)).getText().toString());
        assertEquals(1, gate.opens);
        // After a successful open, the fragment's MediaPlayer plays the open sound.
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof OpenDoorFragment
                && ((OpenDoorFragment) f).mediaPlayer.isPlaying()));
        // The local record keeps key 501 and openResult 1. It is then uploaded with the same uuid,
        // and an SDK log is uploaded with the lock's MAC.
        OpenDoorRecord record = lastRecord();
        assertEquals("501", record.keyId);
        assertEquals(1, record.openResult);
        waitUntil(() -> backend.server.table("opendoor_records").size() == 1 && backend.server.table("sdk_open_logs").size() == 1);
        assertEquals(record.uuid, backend.server.table("opendoor_records").getJSONObject(0).getString("record_uuid"));
        assertEquals("0A1B2C3D4E01", backend.server.table("sdk_open_logs").getJSONObject(0).getString("mac"));

        // A second lock, for Building 1 door, checks the other link type named in the test.
        DoorLock door = DoorLock.place(backend.server, "10000002");
        assertTrue(opened(open(keys, "Building 1 door")));
        assertEquals(1, door.opens);
    }

    @Test
    public void aRefusedKeyAndAnAbsentDoorEndInTheFailureDialog() throws Exception {
        // A lock reporting a different server id refuses the key, and the record keeps error
        // -2003.
        DoorLock.place(backend.server, "10000001").serverId = "5A3C11FF";
        assertFalse(opened(open(keys, "East gate")));
        assertEquals(-2003, lastRecord().errorCode);

        // No lock is placed for Building 1 door. After nine seconds of looper time the open gives
        // up with error -2022.
        tap(keys, "Building 1 door");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(opened(result()));
        assertEquals(-2022, lastRecord().errorCode);
    }

    @Test
    public void aCutAnswerOrALateServiceErrorEndsInOneFailureAndTheNextOpenWorks() throws Exception {
        // An SPP door that sends the start of its answer and drops the link.
        BluetoothSocket cut = Shadow.newInstanceOf(BluetoothSocket.class);
        // The Bluetooth device shadow hands out this socket. Its input holds only a partial answer
        // and then nothing more.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", cut);
        shadowOf(cut).getInputStreamFeeder().write("A8D3".getBytes());
        tap(keys, "East gate");
        // The app broadcasts IO_FINISHED_MSG when the socket read ends. The next four seconds of
        // looper time let the failure dialog settle.
        waitUntil(() -> shadowOf(main.getApplication()).getBroadcastIntents().stream().anyMatch(i -> "IO_FINISHED_MSG".equals(i.getAction())));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(opened(result()));
        assertEquals(-2022, lastRecord().errorCode);
        // Placing the lock makes East gate work again, showing the failure above left nothing that
        // blocks the next open.
        DoorLock.place(backend.server, "10000001");
        assertTrue(opened(open(keys, "East gate")));

        // A BLE device at a door's address, linked only after 4 s and without the key service: retried once, one failure.
        BluetoothDevice door = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("0A:1B:2C:3D:4E:02");
        // Runs when the app connects GATT. It offers only a random service, not the key service,
        // and reports the link four seconds late.
        shadowOf(door).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
            new Handler(Looper.getMainLooper()).postDelayed(() -> shadowOf(gatt).notifyConnection(door.getAddress()), 4000);
        });
        tap(keys, "Building 1 door");
        // Fourteen seconds covers the first attempt, its retry and the failure. Error -2015 is
        // kept, and the three records are the cut SPP failure, the East gate success and this one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals(-2015, lastRecord().errorCode);
        assertEquals(3, MyDBManager.db.selector(OpenDoorRecord.class).count());
    }

    @Test
    public void aShakeOpensTheDoorNearbyThatAKeyFits() throws Exception {
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        // Each event carries a strong x acceleration on top of gravity on z, enough to count as a
        // shake.
        Runnable shake = () -> shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{25, 0, 9.8f}).build());
        // No door near: the LE scan, then the classic one, find nothing, and neither runs on.
        shake.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(opened(result()));
        // After the failed search, no LE scan callback is left registered.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

        // The door answers the scan in its own time, and the open then keeps five seconds after the
        // SDK's last answer: the clock runs while the result is awaited.
        DoorLock gate = DoorLock.place(backend.server, "10000001");
        shake.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Steps the looper 20 ms at a time inside the wait, so the lock's scan answer and the
        // SDK's timers run while real time passes.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return dialog.findViewById(R.id.iv_close).getVisibility() == View.VISIBLE;
        });
        assertTrue(opened(dialog));
        assertEquals("East gate", ((TextView) dialog.findViewById(R.id.tv_lock_name)).getText().toString());
        assertEquals(1, gate.opens);
    }

    @Test
    public void renamingAKeyNeedsANameAndRenamesItOnTheServer() throws Exception {
        // Enter with an empty name only shows a toast. With a name, key 501 is renamed on the
        // server and its row shows the new name.
        menuOf("East gate").findViewById(R.id.tv_pop_rename).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        click(rename.findViewById(R.id.bt_enter));
        assertEquals(main.getString(R.string.key_name_cannot_empty), lastToast());
        ((EditText) rename.findViewById(R.id.et_rename)).setText("Front gate");
        click(rename.findViewById(R.id.bt_enter));
        waitUntil(() -> main.getString(R.string.modify_key_name_successful).equals(lastToast()));
        assertEquals("Front gate", backend.server.find("keys", "id", "501").getString("name"));
        row("Front gate");
    }

    @Test
    public void sharingAKeySendsTheServersVisitorLinkToWeChat() throws Exception {
        menuOf("East gate").findViewById(R.id.tv_pop_share).performClick();
        // Confirms the share dialog with its default expiry.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.bt_ok));
        // The WeChat API object keeps each sent request in sentRequests.
        WXApiImpl weChat = (WXApiImpl) MyApplication.wxApi;
        waitUntil(() -> !weChat.sentRequests.isEmpty());
        SendMessageToWX.Req sent = weChat.sentRequests.get(0);
        JSONObject share = backend.server.table("shares").getJSONObject(0);
        assertEquals("501", share.getString("keyid"));
        // The web page ends with the share's token, and the description names the key and the
        // expiry's year.
        assertTrue(sent.message.mediaObject.webpageUrl.endsWith("/" + share.getString("token")));
        assertTrue(sent.message.description.startsWith("East gate的访客钥匙，有效期至:" + share.getString("expire_time").substring(0, 4) + "年"));
    }

    @Test
    public void applyingForAUnitNeedsTheWholeFormAndReachesTheServer() throws Exception {
        // The community icon opens the application form popup. Submitting it empty only shows the
        // incomplete-info toast.
        click(main.rightCommunityIcon);
        View form = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        click(form.findViewById(R.id.tv_submit));
        assertEquals(main.getString(R.string.build_info_is_incomplete), lastToast());
        pick(form.findViewById(R.id.lv_all_community), "Sunny Garden");
        pick(form.findViewById(R.id.lv_builds), "Building 2");
        pick(form.findViewById(R.id.lv_units), "Unit 1");
        ((EditText) form.findViewById(R.id.et_name)).setText("Li Lei");
        click(form.findViewById(R.id.tv_submit));
        waitUntil(() -> main.getString(R.string.submit_community_request).equals(lastToast()));
        JSONObject application = backend.server.table("applications").getJSONObject(0);
        // The server gets community 1, building 12 and unit 121, followed by the typed name.
        assertEquals("1/12/121/Li Lei", application.getString("communityid") + "/" + application.getString("cbuildingid")
                + "/" + application.getString("installunitid") + "/" + application.getString("uname"));
    }

    @Test
    public void aShareTurnedToALaterDayAndHourThenBackToTodayEndsAtTheShownHour() throws Exception {
        menuOf("East gate").findViewById(R.id.tv_pop_share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker day = dialog.findViewById(R.id.numberpicker);
        NumberPicker hour = dialog.findViewById(R.id.numberpicker_h);
        // Moves the day wheel to index 2, then the hour wheel to 22, then the day back to 0, which
        // may change the hour wheel's shown labels.
        turn(day, 2);
        turn(hour, 22);
        turn(day, 0);
        String shown = hour.getDisplayedValues()[hour.getValue()];
        click(dialog.findViewById(R.id.bt_ok));
        waitUntil(() -> !backend.server.table("shares").isEmpty());
        String until = backend.server.table("shares").getJSONObject(0).getString("expire_time");
        // The shown label loses its hour suffix and is taken % 24, so a label of 24 becomes 0. It
        // is compared with the two characters at index 8 of the stored expire_time.
        assertEquals(Integer.parseInt(shown.replace("点", "")) % 24, Integer.parseInt(until.substring(8, 10)));
    }

    /** The wheel's own move to a value, which tells the listener as a finger's turn does. */
    private static void turn(NumberPicker picker, int value) {
        // NumberPicker.setValue does not call the value-change listener, but setValueInternal with
        // notify set to true does.
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal", ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
    }

    @Test
    public void anotherCommunityWithTheSameBuildingNamesDropsTheUnitChosenBefore() throws Exception {
        // Adds a second community whose building and unit share Sunny Garden's names, with ids 22
        // and 221.
        backend.server.table("buildings").add(JSONObject.parseObject("{'id':'22','communityid':'2','name':'Building 2'}"));
        backend.server.table("units").add(JSONObject.parseObject("{'id':'221','buildingid':'22','name':'Unit 1'}"));
        click(main.rightCommunityIcon);
        View form = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView builds = form.findViewById(R.id.lv_builds);
        pick(form.findViewById(R.id.lv_all_community), "Sunny Garden");
        pick(builds, "Building 2");
        pick(form.findViewById(R.id.lv_units), "Unit 1");
        // Switching community reloads the buildings, so the unit picked under Sunny Garden must be
        // dropped. Submit fails until the new Building 2 and Unit 1 are picked, giving 2/22/221.
        pick(form.findViewById(R.id.lv_all_community), "Riverside Court");
        waitUntil(() -> "Building A".equals(builds.getAdapter().getItem(0)));
        ((EditText) form.findViewById(R.id.et_name)).setText("Li Lei");
        click(form.findViewById(R.id.tv_submit));
        assertTrue(Host.toasted(main.getString(R.string.build_info_is_incomplete)));
        pick(builds, "Building 2");
        pick(form.findViewById(R.id.lv_units), "Unit 1");
        click(form.findViewById(R.id.tv_submit));
        waitUntil(() -> main.getString(R.string.submit_community_request).equals(lastToast()));
        JSONObject application = backend.server.table("applications").getJSONObject(0);
        assertEquals("2/22/221", application.getString("communityid") + "/" + application.getString("cbuildingid")
                + "/" + application.getString("installunitid"));
    }

    private static void pick(ListView list, String name) throws InterruptedException {
        // Waits until the list has been filled, then clicks every item equal to the name.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void anOpenShowsTheCommunitysSurpriseThenItsBannersAndTopPosts() throws Exception {
        // Waits for the community's surprise to be cached in the database, so the open dialog can
        // show it. Query errors count as not yet.
        waitUntil(() -> {
            try {
                return MyDBManager.db.selector(SurprisedBean.class).count() > 0;
            } catch (Exception e) {
                return false;
            }
        });
        DoorLock.place(backend.server, "10000001");
        Dialog dialog = open(keys, "East gate");
        click(dialog.findViewById(R.id.iv_content));
        // Tapping the surprise image starts a coupon page with the user's token, key 501 and
        // status 3. The dialog is still showing four seconds later.
        assertEquals("http://127.0.0.1:18765/coupon?token=" + MyApplication.currentUser.bizobj.token + "&key=501&status=3",
                shadowOf(main).getNextStartedActivity().getStringExtra("url"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(dialog.isShowing());

        // Child 0 of the key list is the banner pager.
        ScrollViewPager banners = (ScrollViewPager) keys.getChildAt(0);
        waitUntil(() -> banners.getAdapter() != null && clickable(banners) != null);
        // xUtils' drawable of a loaded picture: a banner that the server does not serve shows default_load.
        waitUntil(() -> "ReusableBitmapDrawable".equals(((ImageView) clickable(banners)).getDrawable().getClass().getSimpleName()));
        click(clickable(banners));
        assertEquals("http://127.0.0.1:18765/promo/301", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
        // The click is reported: the banner's clicks counter on the server reaches 1.
        waitUntil(() -> backend.server.find("banners", "resource_id", "301").getIntValue("clicks") == 1);

        // The top-posts ticker sits in child 1. Tapping its first post opens the post details with
        // the seeded content.
        ListView posts = keys.getChildAt(1).findViewById(R.id.lv_top_posts);
        waitUntil(() -> posts.getChildCount() > 0);
        click(posts.getChildAt(0).findViewById(R.id.tv_posts_top));
        PostsDetailsActivity details = (PostsDetailsActivity) Host.start(shadowOf(main).getNextStartedActivity());
        ListView post = details.findViewById(R.id.lv_postslist);
        waitUntil(() -> post.getAdapter() != null);
        assertEquals("Water is off tomorrow from 9 to 12 in Building 1.", ((PostsBean) post.getItemAtPosition(0)).content);
    }

    @Test
    public void fourBannersEachShowAndWrapTheTopPostsAreKeyedAndTheirTickerStopsWithTheScreen() throws Exception {
        // Stores community 1 under the open-lock community preference before the new login.
        LifeServiceFragmentTest.prefs().edit().putString(main.getString(R.string.url_sp_save_open_lock_community), "1").commit();
        JSONArray table = backend.server.table("banners");
        // Clones the first banner three times, making four banners in all.
        for (String id : new String[]{"303", "304", "305"}) {
            table.add(((JSONObject) table.getJSONObject(0).clone()).fluentPut("resource_id", id));
        }
        // Empties the queue of started-activity intents, so earlier starts are not mistaken for
        // this login's.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Host.fill(login, "13800000001", "123456");
        // Builds the screen through a controller so it can later be paused, stopped and destroyed.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, Host.waitForStart(login)).setup();
        ListView list = screen.get().findViewById(R.id.lv_key);
        ScrollViewPager banners = (ScrollViewPager) list.getChildAt(0);
        ListView ticker = list.getChildAt(1).findViewById(R.id.lv_top_posts);
        waitUntil(() -> {
            try {
                // The pager holds six pages for four ads, with an end page on each side for
                // wrapping, so the ads sit at 1 to 4. One ADbean must also be stored at position
                // 2.
                return ticker.getChildCount() > 0 && banners.getAdapter().getCount() == 6
                        && MyDBManager.db.selector(ADbean.class).where("position", "=", "2").findAll().size() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        Thread.sleep(200);
        Host.layout();
        // Each tick shows the next ad, the fourth too, then the first again; going back from the
        // first shows the fourth.
        for (int page : new int[]{2, 3, 4, 1}) {
            // Each 3.5 s of looper time is one tick: 1 goes to 2, 3 and 4, then page 5 wraps back
            // to 1.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
            Host.frames(screen.get());
            assertEquals(page, banners.getCurrentItem());
        }
        // Page 0 stands for the fourth ad, so the pager jumps to 4.
        banners.setCurrentItem(0);
        Host.frames(screen.get());
        assertEquals(4, banners.getCurrentItem());

        // Each cached top post has its own key, so the database counts both.
        assertEquals(2, MyDBManager.db.selector(TopPosts.class).count());
        // Destroying the screen must remove the ticker's pending scroll message of what 0.
        screen.pause().stop().destroy();
        assertFalse(ReflectionHelpers.<Handler>getField(ticker, "scrollHandler").hasMessages(0));
    }

    /**
     * Returns the first child with a click listener, or null when none has one. For the banner
     * pager, that child is the page on show.
     */
    private static View clickable(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i).hasOnClickListeners()) {
                return group.getChildAt(i);
            }
        }
        return null;
    }
}
