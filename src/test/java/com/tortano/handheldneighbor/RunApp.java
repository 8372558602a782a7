package com.tortano.handheldneighbor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app in its host against the backend stand-in: `mvn test -Dtest=RunApp -Dhost.seconds=60`.
 * It launches the manifest's launcher activity, starts each activity the app asks for and prints
 * the screens and toasts as they come. Not a test: the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        Activity screen = Host.launch();
        System.out.println("screen: " + screen.getClass().getName());
        Toast shown = null;
        long end = System.currentTimeMillis() + 1000L * Long.getLong("host.seconds", 60);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
            if (ShadowToast.getLatestToast() != shown && (shown = ShadowToast.getLatestToast()) != null) {
                System.out.println("toast: " + Host.lastToast());
            }
            Activity next = Host.next();
            if (next != null) {
                System.out.println("screen: " + next.getClass().getName());
            }
        }
    }
}
