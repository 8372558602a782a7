/*
 * Drives RegisterActivity in both modes it is opened in from LoginActivity: sign-up through one
 * link and password reset through the other. The server's issued code is read back through
 * lastCode and submitted with a phone and password. The result intent is then handed back to
 * LoginActivity, which must start MainActivity.
 */
package com.tortano.handheldneighbor.ui;

import static com.tortano.handheldneighbor.Host.click;
import static com.tortano.handheldneighbor.Host.lastToast;
import static com.tortano.handheldneighbor.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.tortano.handheldneighbor.Host;
import com.tortano.handheldneighbor.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    @Rule
    public final Host.Backend backend = new Host.Backend();

    /** Opens RegisterActivity from the login screen's link, as the user does. */
    private RegisterActivity open(LoginActivity login, int link) throws Exception {
        click(login.findViewById(link));
        // Host.start builds the activity from the intent the login screen started.
        return (RegisterActivity) Host.start(shadowOf(login).getNextStartedActivity());
    }

    private void submit(RegisterActivity register, String phone, String code, String password) throws InterruptedException {
        ((EditText) register.findViewById(R.id.et_register_phone)).setText(phone);
        ((EditText) register.findViewById(R.id.et_register_code)).setText(code);
        ((EditText) register.findViewById(R.id.et_register_password)).setText(password);
        click(register.findViewById(R.id.bt_register_submit));
    }

    /**
     * Waits until the server has issued a code for this phone, then returns it.
     */
    private String requestCode(RegisterActivity register, String phone) throws InterruptedException {
        ((EditText) register.findViewById(R.id.et_register_phone)).setText(phone);
        click(register.findViewById(R.id.bt_register_get_code));
        waitUntil(() -> backend.server.lastCode(phone) != null);
        return backend.server.lastCode(phone);
    }

    @Test
    public void registerWithTheIssuedCodeThenLogIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        RegisterActivity register = open(login, R.id.tv_regirst);
        // The agreement link opens a page loading the bundled agreement HTML. Its left title
        // button finishes that page.
        click(register.findViewById(R.id.tv_register_agreement));
        ZhangLianProcotolActivity agreement = (ZhangLianProcotolActivity) Host.next();
        assertEquals("注册协议", agreement.centerTitleText.getText().toString());
        assertEquals("file:///android_asset/ZLAgreement.html",
                shadowOf((WebView) agreement.findViewById(R.id.wv_procotol)).getLastLoadedUrl());
        click(agreement.findViewById(R.id.tv_left_title));
        assertTrue(agreement.isFinishing());

        String code = requestCode(register, "13900000009");

        // Any code but the issued one is wrong: 111111 when the issued code is 000000, else
        // 000000. The screen then stays open.
        submit(register, "13900000009", code.equals("000000") ? "111111" : "000000", "secret");
        waitUntil(() -> "Wrong verification code".equals(lastToast()));
        assertFalse(register.isFinishing());

        submit(register, "13900000009", code, "secret");
        waitUntil(register::isFinishing);
        Intent result = shadowOf(register).getResultIntent();
        // Hands the result back to LoginActivity as a RESULT_OK return from RegisterActivity.
        shadowOf(login).receiveResult(new Intent(login, RegisterActivity.class), Activity.RESULT_OK, result);
        assertEquals(MainActivity.class.getName(), Host.waitForStart(login).getComponent().getClassName());
    }

    @Test
    public void resetPasswordThenLogInWithTheNewOne() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        RegisterActivity reset = open(login, R.id.tv_remomber);
        // Reset mode hides the agreement link.
        assertEquals(View.GONE, reset.findViewById(R.id.tv_register_agreement).getVisibility());
        submit(reset, "13800000001", requestCode(reset, "13800000001"), "newpass");
        waitUntil(reset::isFinishing);
        shadowOf(login).receiveResult(new Intent(login, RegisterActivity.class), Activity.RESULT_OK, shadowOf(reset).getResultIntent());

        // Logging in with the new password reaches MainActivity, so the reset took effect on the
        // server.
        Host.fill(login, "13800000001", "newpass");
        assertEquals(MainActivity.class.getName(), Host.waitForStart(login).getComponent().getClassName());
    }
}
