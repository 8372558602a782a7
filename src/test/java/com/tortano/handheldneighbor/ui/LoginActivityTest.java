package com.tortano.handheldneighbor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.tortano.handheldneighbor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private String loginWith(LoginActivity activity, String phone, String password) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.et_username)).setText(phone);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        // xUtils drops a click that follows the last one within 300 ms of real time.
        Thread.sleep(310);
        activity.findViewById(R.id.bt_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_msg)).getText().toString();
    }

    @Test
    public void eachBadInputGetsItsOwnMessageAndNoLogin() throws InterruptedException {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(activity.getString(R.string.userphone_cannot_null), loginWith(activity, "", "123456"));
        assertEquals(activity.getString(R.string.userphone_format_error), loginWith(activity, "2380000000", "123456"));
        assertEquals(activity.getString(R.string.password_cannot_null), loginWith(activity, "13800000001", ""));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
