/*
 * Checks two start-up paths of the application class under Robolectric. First, the crash handler
 * reports an uncaught exception to the server's error log and still passes it on to the handler
 * that was the default before it. Second, onCreate finishes without the phone-state permission and
 * leaves the device id null.
 */
package com.tortano.handheldneighbor;

import static com.tortano.handheldneighbor.Host.waitUntil;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Rule
    public final Host.Backend backend = new Host.Backend();

    @Test
    public void anUncaughtExceptionIsReportedThenHandedOn() throws Exception {
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        // The handler that was in place when the app installed its own one.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        // The earlier handler must be in place before init, because that is the handler the app's
        // own handler is expected to pass the exception on to.
        MyApplication.CrashHandler.getInstance().init((MyApplication) RuntimeEnvironment.getApplication());

        IllegalStateException crash = new IllegalStateException("door list broke");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertTrue(handedOn.contains(crash));
        // The report reaches the server asynchronously, so the error log is polled until a record
        // carries both the exception message and a versionName= field.
        waitUntil(() -> backend.server.errorLogs().stream().anyMatch(r -> r.contains("door list broke") && r.contains("versionName=")));
    }

    @Test
    public void theAppStartsWithoutThePhoneStatePermission() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        app.onCreate();
        assertNull(MyApplication.deviceId);
    }
}
