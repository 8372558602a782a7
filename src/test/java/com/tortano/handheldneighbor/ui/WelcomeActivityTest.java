/*
 * Tests the start screen in three cases. On a first run, a three-page guide appears after a delay,
 * and a click on its last page opens login. A start screen destroyed during its delay opens
 * nothing. After a real login, a later launch goes straight to the main screen. A saved token that
 * the server no longer accepts sends the user back to login with the login-again toast.
 */
package com.tortano.handheldneighbor.ui;

import static com.tortano.handheldneighbor.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.tortano.handheldneighbor.Host;
import com.tortano.handheldneighbor.R;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Rule
    public final Host.Backend backend = new Host.Backend();

    @Test
    public void firstRunShowsGuideAndLastPageLeadsToLogin() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.vp_welcome);
        // One second of looper time passes the start delay before the pager's visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(3, pager.getAdapter().getCount());

        // Jumps without animation to the third and last page, at index 2.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        View lastPage = null;
        // The pager may also hold neighbouring pages, so the last page is found as the child that
        // has a click listener.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).hasOnClickListeners()) lastPage = pager.getChildAt(i);
        }
        lastPage.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingDuringTheDelayOpensNoLogin() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Saving the current app version under the first-run key marks the guide as seen. The next
        // start screen then skips it and only waits out its delay.
        activity.preferences.edit().putString(activity.getString(R.string.sp_save_first_run), activity.getString(R.string.app_verson)).commit();
        ActivityController<WelcomeActivity> again = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // The second screen is torn down before the looper moves on, so its pending start must not
        // run.
        again.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(again.get()).getNextStartedActivity());
    }

    @Test
    public void nextStartLogsInFromSavedStateAndAStaleTokenGoesBackToLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A full login through the form saves the session that later launches read.
        Host.fill(login, "13800000001", "123456");
        Host.waitForStart(login);
        SharedPreferences preferences = login.preferences;
        preferences.edit().putString(login.getString(R.string.sp_save_first_run), login.getString(R.string.app_verson)).commit();

        Activity welcome = Host.launch();
        waitUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        // Replacing the saved token with "stale" makes the automatic login fail on the server.
        preferences.edit().putString("token", "stale").commit();
        Activity again = Host.launch();
        waitUntil(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals(login.getString(R.string.login_again), Host.lastToast());
    }
}
