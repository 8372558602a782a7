/*
 * Robolectric tests of the settings screen opened from the main screen's drawer. The first test
 * turns off each of its four switch rows and checks that a newly built settings screen still shows
 * them off. The second test checks that logging out goes back to the login screen. Both tests log
 * in through Host with the same phone number and run under the Host.Backend rule.
 */
package com.tortano.handheldneighbor.ui;

import static com.tortano.handheldneighbor.Host.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.tortano.handheldneighbor.Host;
import com.tortano.handheldneighbor.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule
    public final Host.Backend backend = new Host.Backend();

    /**
     * Clicking the drawer entry only queues an intent on the main activity's shadow, so that
     * intent is handed to Host.start to get a running settings screen.
     */
    private static SettingsActivity openSettings(MainActivity main) throws Exception {
        click(main.findViewById(R.id.ll_settings));
        return (SettingsActivity) Host.start(shadowOf(main).getNextStartedActivity());
    }

    /**
     * A row counts as on when its state icon view is enabled. The row number is a child index of
     * the list, so the rows must already be laid out.
     */
    private static boolean switchOn(SettingsActivity settings, int row) {
        ListView list = settings.findViewById(R.id.lv_settings);
        return list.getChildAt(row).findViewById(R.id.iv_state).isEnabled();
    }

    @Test
    public void eachSwitchFlipsAndIsKept() throws Exception {
        MainActivity main = Host.logIn("13800000001");
        SettingsActivity settings = openSettings(main);
        ListView list = settings.findViewById(R.id.lv_settings);
        for (int row = 0; row < 4; row++) {
            assertTrue(switchOn(settings, row));
            Thread.sleep(310);
            list.performItemClick(list.getChildAt(row), row, row);
            Host.layout();
            assertFalse(switchOn(settings, row));
        }
        // A second settings activity built from scratch reads the same shared preferences. If all
        // four rows read off there, the flips were saved and not only drawn.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The default of true makes this fail if the key was never written.
        assertFalse(again.preferences.getBoolean(again.getString(R.string.sp_switch_yaoyiyao), true));
        for (int row = 0; row < 4; row++) {
            assertFalse(switchOn(again, row));
        }
    }

    @Test
    public void logOutReturnsToLoginWithThePhoneKept() throws Exception {
        MainActivity main = Host.logIn("13800000001");
        SettingsActivity settings = openSettings(main);
        click(settings.findViewById(R.id.bt_exit));
        // Logging out finishes the main activity as well as leaving settings.
        assertTrue(main.isFinishing());
        Intent next = shadowOf(settings).getNextStartedActivity();
        LoginActivity login = (LoginActivity) Host.start(next);
        assertEquals("13800000001", Host.text(login, R.id.et_username));
        // The login screen has the phone number filled in again, but the saved logged-in flag is
        // false. The default of true catches a missing key.
        assertFalse(login.preferences.getBoolean(login.getString(R.string.sp_save_islogin), true));
    }
}
