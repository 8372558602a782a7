/*
 * Drives MainActivity in Robolectric against the Host.Backend rule's local server, logging in
 * through Host.logIn, which returns the main screen. One test walks the bottom tabs, the left
 * drawer's profile and the back presses that leave the app. The other edits the server's release
 * record between logins to get, in turn, no update dialog, the optional one and the forced one.
 */
package com.tortano.handheldneighbor.ui;

import static com.tortano.handheldneighbor.Host.click;
import static com.tortano.handheldneighbor.Host.frames;
import static com.tortano.handheldneighbor.Host.lastToast;
import static com.tortano.handheldneighbor.Host.text;
import static com.tortano.handheldneighbor.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.Button;

import com.alibaba.fastjson.JSONObject;
import com.tortano.handheldneighbor.Host;
import com.tortano.handheldneighbor.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own backend; the update
     * test edits its release record directly.
     */
    @Rule
    public final Host.Backend backend = new Host.Backend();

    @Test
    public void tabsDrawerProfileAndBackTwiceToLeave() throws Exception {
        MainActivity main = Host.logIn("13800000001");
        ViewPager pager = main.findViewById(R.id.vp_content);
        // The pager has four pages, and tapping the second and fourth tab buttons moves it to
        // index 1 and 3.
        assertEquals(4, pager.getAdapter().getCount());
        click(main.findViewById(R.id.rb_lifeservice));
        assertEquals(1, pager.getCurrentItem());
        click(main.findViewById(R.id.rb_share));
        assertEquals(3, pager.getCurrentItem());

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        click(main.findViewById(R.id.ll_left_menu));
        // Runs frames so the drawer finishes opening before isDrawerOpen is checked.
        frames(main);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        assertEquals("Neighbor One", text(main, R.id.tv_nick_name));
        assertEquals("积分:10", text(main, R.id.tv_integral));
        assertEquals("徽章:1", text(main, R.id.tv_badge));

        // The first back press only closes the open drawer. The second shows the press-again toast
        // and leaves the activity running. The third finishes it.
        main.onBackPressed();
        frames(main);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        main.onBackPressed();
        assertEquals(main.getString(R.string.again_click_exit), lastToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void updateCheckShowsNoDialogTheOptionalOneOrTheForcedOne() throws Exception {
        // The app sends versionCode 20170301, the seed's release.
        JSONObject release = backend.server.release();
        Host.logIn("13800000001");
        // The check gets real time to answer and the main looper is drained; no dialog then means
        // an equal version code is not an update.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());

        // A version_code one above what the app sends makes the update optional, shown with the
        // later button.
        release.fluentPut("version_code", 20170302).put("version_name", "1.1.0");
        Host.logIn("13800000001");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog optional = ShadowDialog.getLatestDialog();
        assertEquals("发现新版本1.1.0", text(optional.getWindow().getDecorView(), R.id.tv_version_name));
        Button later = optional.findViewById(R.id.bt_left);
        assertEquals("稍后再说", later.getText().toString());
        later.performClick();
        assertFalse(optional.isShowing());

        // A min_version_code above the app's code turns the update into the forced one, whose left
        // button exits.
        release.put("min_version_code", 20170302);
        MainActivity main = Host.logIn("13800000001");
        // Clears the stored next-check time so the activity built next runs the check again.
        main.preferences.edit().remove(main.getString(R.string.sp_next_checkupdate_time)).commit();
        main = (MainActivity) Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for a dialog other than the optional one dismissed above.
        waitUntil(() -> ShadowDialog.getLatestDialog() != optional);
        Button exit = ShadowDialog.getLatestDialog().findViewById(R.id.bt_left);
        assertEquals("退出", exit.getText().toString());
        exit.performClick();
        assertTrue(main.isFinishing());
    }
}
