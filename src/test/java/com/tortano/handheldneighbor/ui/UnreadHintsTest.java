/*
 * Checks that the message service started at login stores unread messages only while the push
 * switch is on. Push is turned off before login, and the queued service is built and given time.
 * The unread entry must then still be empty. Push is then turned on, and the main looper clock is
 * moved forward a minute. After that, both unread entries must fill, and the neighbour and share
 * tabs must each show their new-message marker.
 */
package com.tortano.handheldneighbor.ui;

import static com.tortano.handheldneighbor.Host.click;
import static com.tortano.handheldneighbor.Host.fragment;
import static com.tortano.handheldneighbor.Host.waitUntil;
import static com.tortano.handheldneighbor.ui.LifeServiceFragmentTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.tortano.handheldneighbor.Host;
import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.service.GetMessageService;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnreadHintsTest {

    @Rule
    public final Host.Backend backend = new Host.Backend();

    @Test
    public void theServiceAsksOnlyWithPushOnAndItsAnswerShowsBothTabsHints() throws Exception {
        String push = RuntimeEnvironment.getApplication().getString(R.string.sp_switch_push);
        // commit writes the value synchronously, so it is in place before the login starts the
        // service.
        prefs().edit().putBoolean(push, false).commit();
        MainActivity main = Host.logIn("13800000001");
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(GetMessageService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records a service start, so the service is built and created here to
        // make it run.
        Robolectric.buildService(GetMessageService.class, started).create();
        // The real sleep lets any background work end. The idle then runs what it posted back, so
        // an empty entry means nothing was stored while push was off.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", prefs().getString("unread_msg", ""));

        prefs().edit().putBoolean(push, true).commit();
        // Moving the main looper clock forward a minute runs callbacks scheduled within that time.
        // This gives the service another turn, now with push on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        waitUntil(() -> !prefs().getString("unread_msg", "").isEmpty());
        assertTrue(prefs().getString("unread_msg", "").startsWith("msg_leshare"));
        assertTrue(prefs().getString("unread_neighbor_msg", "").startsWith("msg_neighbor"));

        // Each tab is opened before its fragment's view is read, so the fragment exists when it is
        // looked up.
        click(main.findViewById(R.id.rb_goodneighbor));
        assertEquals(View.VISIBLE, fragment(main, GoodNeighborFragment.class).getView().findViewById(R.id.tv_have_message).getVisibility());
        click(main.findViewById(R.id.rb_share));
        assertEquals(View.VISIBLE, fragment(main, LeShareFragment.class).getView().findViewById(R.id.tv_have_message).getVisibility());
    }
}
