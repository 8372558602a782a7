package com.tortano.handheldneighbor.ui;

import static com.tortano.handheldneighbor.Host.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.tortano.handheldneighbor.Host;
import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.stub.BackendServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(18765);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static SettingsActivity openSettings(MainActivity main) throws Exception {
        click(main.findViewById(R.id.ll_settings));
        return (SettingsActivity) Host.start(shadowOf(main).getNextStartedActivity());
    }

    private static boolean switchOn(SettingsActivity settings, int row) {
        ListView list = settings.findViewById(R.id.lv_settings);
        return list.getChildAt(row).findViewById(R.id.iv_state).isEnabled();
    }

    @Test
    public void eachSwitchFlipsAndIsKept() throws Exception {
        MainActivity main = MainActivityTest.logIn();
        SettingsActivity settings = openSettings(main);
        ListView list = settings.findViewById(R.id.lv_settings);
        for (int row = 0; row < 4; row++) {
            assertTrue(switchOn(settings, row));
            Thread.sleep(310);
            list.performItemClick(list.getChildAt(row), row, row);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertFalse(switchOn(settings, row));
        }
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(again.preferences.getBoolean(again.getString(R.string.sp_switch_yaoyiyao), true));
        for (int row = 0; row < 4; row++) {
            assertFalse(switchOn(again, row));
        }
    }

    @Test
    public void logOutReturnsToLoginWithThePhoneKept() throws Exception {
        MainActivity main = MainActivityTest.logIn();
        SettingsActivity settings = openSettings(main);
        click(settings.findViewById(R.id.bt_exit));
        assertTrue(main.isFinishing());
        Intent next = shadowOf(settings).getNextStartedActivity();
        LoginActivity login = (LoginActivity) Host.start(next);
        assertEquals("13800000001", ((EditText) login.findViewById(R.id.et_username)).getText().toString());
        assertFalse(login.preferences.getBoolean(login.getString(R.string.sp_save_islogin), true));
    }
}
