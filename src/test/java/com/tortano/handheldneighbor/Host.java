package com.tortano.handheldneighbor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.core.bluetooth.BluetoothScanner;
import com.dalretec.miaodou.sdk.core.bluetooth.KeyController;
import com.dalretec.miaodou.sdk.core.bluetooth.MDBluetoothManager;
import com.dalretec.miaodou.sdk.core.bluetooth.opendoor.OpenDoorManager;
import com.tortano.handheldneighbor.dao.MyDBManager;
import com.tortano.handheldneighbor.stub.BackendServer;
import com.tortano.handheldneighbor.ui.LoginActivity;
import com.tortano.handheldneighbor.ui.MainActivity;
import com.tortano.handheldneighbor.utils.MyActivityManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part under Robolectric: launches the manifest's launcher activity, starts the
 * activities that the app asks for, and runs the main looper while the network answers.
 */
public class Host {

    /**
     * Each test starts as a fresh install in a new process, with the backend stand-in listening:
     * Robolectric keeps static state from test to test.
     */
    public static class Backend extends ExternalResource {
        public BackendServer server;

        @Override
        protected void before() throws Exception {
            // xUtils keeps the first test's app, and so its database, for the whole JVM: start empty.
            MyDBManager.db.dropDb();
            newProcess();
            // The crash handler is one object for the JVM, so the app's second start makes it hand each
            // crash on to itself (an endless chain of error reports): hand on to a printer instead.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
            MyApplication.CrashHandler.getInstance().init((MyApplication) RuntimeEnvironment.getApplication());
            server = BackendServer.start(18765);
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    /** The door-key SDK's singletons and flags and the app's activity stack as in a new process. */
    public static void newProcess() {
        for (String flag : new String[]{"initialized", "bluetoothRegistered", "openingDoor", "scanning", "findingKey", "needSurprise"}) {
            ReflectionHelpers.setStaticField(MiaodouKeyAgent.class, flag, false);
        }
        for (Class<?> type : new Class<?>[]{MDBluetoothManager.class, KeyController.class, BluetoothScanner.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        ReflectionHelpers.setStaticField(OpenDoorManager.class, "mgr", null);
        // Finished activities are not destroyed here, so an earlier test's would stay on the app's stack.
        ReflectionHelpers.setStaticField(MyActivityManager.class, "activityStack", null);
    }

    /** Logs in through the login screen with password 123456 and starts the main screen it asks for. */
    public static MainActivity logIn(String tel) throws Exception {
        // Drops what a main screen asked for before (turning Bluetooth on).
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(login, tel, "123456");
        return (MainActivity) start(waitForStart(login));
    }

    public static void fill(LoginActivity activity, String phone, String password) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.et_username)).setText(phone);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        click(activity.findViewById(R.id.bt_login));
    }

    public static Intent waitForStart(LoginActivity activity) throws InterruptedException {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    public static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        return start(main.setClassName(info.activityInfo.packageName, info.activityInfo.name));
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that the app asked for last, or returns null when it asked for none. */
    public static Activity next() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /** Clicks a view; xUtils drops a click that follows the last one within 300 ms of real time. */
    public static void click(View view) throws InterruptedException {
        Thread.sleep(310);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static String lastToast() {
        return text(ShadowToast.getLatestToast().getView(), R.id.tv_msg);
    }

    public static boolean toasted(String text) {
        return ShadowToast.getLatestToast() != null && text.equals(lastToast());
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Draws frames for half a second, as the screen would, so that layout and animations run. */
    public static void frames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            decor.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Lets the main looper's clock run so that pending layout passes happen. */
    public static void layout() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    public static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        return null;
    }
}
