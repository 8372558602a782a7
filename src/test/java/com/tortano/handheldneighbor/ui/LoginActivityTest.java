/*
 * Checks the login screen against the stub backend: each local input check with its own message, a
 * refused password, a login that opens the main screen and stores the user's virtual keys, and the
 * message when no server answers. fill enters a phone number and password and submits them, as the
 * toast or started screen after each call shows.
 */
package com.tortano.handheldneighbor.ui;

import static com.tortano.handheldneighbor.Host.fill;
import static com.tortano.handheldneighbor.Host.lastToast;
import static com.tortano.handheldneighbor.Host.toasted;
import static com.tortano.handheldneighbor.Host.waitForStart;
import static com.tortano.handheldneighbor.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.tortano.handheldneighbor.Host;
import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.bean.VirtualKey;
import com.tortano.handheldneighbor.dao.MyDBManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule
    public final Host.Backend backend = new Host.Backend();

    @Test
    public void eachBadInputGetsItsOwnMessageAndNoLogin() throws InterruptedException {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(activity, "", "123456");
        assertEquals(activity.getString(R.string.userphone_cannot_null), lastToast());
        // Ten digits starting with 2 are rejected as a malformed phone number.
        fill(activity, "2380000000", "123456");
        assertEquals(activity.getString(R.string.userphone_format_error), lastToast());
        fill(activity, "13800000001", "");
        assertEquals(activity.getString(R.string.password_cannot_null), lastToast());
        // None of the three refused inputs starts another screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loginDownloadsTheKeysAndOpensTheMainScreen() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(activity, "13800000001", "wrong");
        // The button is enabled again once the refused login has been answered, and the toast then
        // carries the server's message.
        waitUntil(() -> activity.findViewById(R.id.bt_login).isEnabled());
        assertEquals("Wrong phone number or password", lastToast());

        fill(activity, "13800000001", "123456");
        assertEquals(MainActivity.class.getName(), waitForStart(activity).getComponent().getClassName());
        // The remember box was left unticked: the password is not kept.
        assertNull(activity.preferences.getString(activity.getString(R.string.sp_save_password), null));
        // The login stores three virtual keys for this user in the local database.
        assertEquals(3, MyDBManager.db.selector(VirtualKey.class).where("userId", "=", "13800000001").count());
    }

    @Test
    public void withNoServerTheConnectionFailureIsShown() throws InterruptedException {
        // The server is stopped before the screen starts, so the login request gets no answer.
        backend.server.stop();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(activity, "13800000001", "123456");
        String failure = activity.getString(R.string.server_conn_failure);
        waitUntil(() -> toasted(failure));
    }
}
