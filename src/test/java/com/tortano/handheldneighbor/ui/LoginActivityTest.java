package com.tortano.handheldneighbor.ui;

import static com.tortano.handheldneighbor.Host.click;
import static com.tortano.handheldneighbor.Host.lastToast;
import static com.tortano.handheldneighbor.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.bean.VirtualKey;
import com.tortano.handheldneighbor.dao.MyDBManager;
import com.tortano.handheldneighbor.stub.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    static void fill(LoginActivity activity, String phone, String password) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.et_username)).setText(phone);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        click(activity.findViewById(R.id.bt_login));
    }

    static Intent waitForStart(LoginActivity activity) throws InterruptedException {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachBadInputGetsItsOwnMessageAndNoLogin() throws InterruptedException {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(activity, "", "123456");
        assertEquals(activity.getString(R.string.userphone_cannot_null), lastToast());
        fill(activity, "2380000000", "123456");
        assertEquals(activity.getString(R.string.userphone_format_error), lastToast());
        fill(activity, "13800000001", "");
        assertEquals(activity.getString(R.string.password_cannot_null), lastToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loginDownloadsTheKeysAndOpensTheMainScreen() throws Exception {
        BackendServer server = BackendServer.start(18765);
        try {
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            fill(activity, "13800000001", "wrong");
            waitUntil(() -> activity.findViewById(R.id.bt_login).isEnabled());
            assertEquals("Wrong phone number or password", lastToast());

            fill(activity, "13800000001", "123456");
            assertEquals(MainActivity.class.getName(), waitForStart(activity).getComponent().getClassName());
            assertEquals(3, MyDBManager.db.selector(VirtualKey.class).where("userId", "=", "13800000001").count());
        } finally {
            server.stop();
        }
    }

    @Test
    public void withNoServerTheConnectionFailureIsShown() throws InterruptedException {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(activity, "13800000001", "123456");
        String failure = activity.getString(R.string.server_conn_failure);
        waitUntil(() -> ShadowToast.getLatestToast() != null && failure.equals(lastToast()));
    }
}
