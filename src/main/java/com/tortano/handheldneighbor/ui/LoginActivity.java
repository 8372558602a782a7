/*
 * Logs a user in with a phone number and password. login() validates the fields, sends the request
 * with the push client id and disables the button. loginHandler saves the credentials according to
 * the remember box, then requests the virtual key download. Whether that download succeeds or
 * fails, it opens MainActivity and finishes. The register and remember links both open
 * RegisterActivity, told apart by the boolean action extra and the request code, and their results
 * refill the form in onActivityResult.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.igexin.sdk.PushManager;
import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.http.HttpApi;
import com.tortano.handheldneighbor.utils.LogUtils;
import com.tortano.handheldneighbor.utils.ToastUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity {

    /**
     * Request codes for the two RegisterActivity launches, matched again in onActivityResult.
     */
    public static final int REMEMBER = 600;
    public static final int REGISTER = 601;
    @ViewInject(R.id.et_username)
    private EditText userNameEdit;
    @ViewInject(R.id.et_password)
    private EditText passwordEdit;
    @ViewInject(R.id.bt_login)
    private Button loginButton;
    @ViewInject(R.id.cb_rember_pwd)
    private CheckBox rememberCheckBox;
    private String phone;
    private String password;
    private SharedPreferences.Editor editor;

    /**
     * Shows a toast and returns false for empty input or anything other than 1 followed by ten
     * digits. For example, "13812345678" passes and "2381234567" fails.
     */
    private boolean isValidPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.getInstance(this).showToast(getString(R.string.userphone_cannot_null));
            return false;
        } else {
            Pattern pattern = Pattern.compile("^1[0-9]{10}$");
            Matcher matcher = pattern.matcher(phone);
            if (!matcher.matches()) {
                ToastUtils.getInstance(this).showToast(getString(R.string.userphone_format_error));
                return false;
            }
        }
        return true;
    }

    @Event(type = View.OnClickListener.class, value = {R.id.bt_login, R.id.tv_remomber, R.id.tv_regirst})
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_login:
                login();
                break;
            case R.id.tv_regirst: {
                Intent intent = new Intent(this, RegisterActivity.class);
                intent.putExtra("action",true);
                startActivityForResult(intent, REGISTER);
                break;
            }
            case R.id.tv_remomber: {
                Intent intent = new Intent(this, RegisterActivity.class);
                intent.putExtra("action",false);
                startActivityForResult(intent, REMEMBER);
                break;
            }
        }
    }

    private void login() {
        phone = userNameEdit.getText().toString().trim();
        if (!isValidPhone(phone)) return;

        password = passwordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            ToastUtils.getInstance(this).showToast(getString(R.string.password_cannot_null));
            return;
        }
        ToastUtils.getInstance(this).showToast(getString(R.string.loginning));
        HttpApi.login(this, phone, password, PushManager.getInstance().getClientid(this), loginHandler);
        // The button stays disabled until a login failure or the end of the key download, so
        // repeated taps send no second request meanwhile.
        loginButton.setEnabled(false);
    }

    Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Both failure codes show the server's message when one is attached, otherwise a
                // fixed fallback text, and re-enable the button.
                case HttpApi.LOGIN_ERROR:
                case HttpApi.LOGIN_FAIL:
                    ToastUtils.getInstance(LoginActivity.this).showToast(msg.obj == null ? "登陆失败" : msg.obj.toString());
                    loginButton.setEnabled(true);
                break;
                case HttpApi.LOGIN_SUCCESSFUL:
                    // When checked, it stores the phone, the password and a true remember flag.
                    // When unchecked, it stores the phone, removes any saved password and sets the
                    // flag false. Both branches mark the user as logged in.
                    if (rememberCheckBox.isChecked()) {
                        editor.putString(getString(R.string.sp_save_userphone), phone).putString(getString(R.string.sp_save_password), password).putBoolean(getString(R.string.sp_rember_pwd), true).putBoolean(getString(R.string.sp_save_islogin), true).apply();
                    } else {
                        editor.putString(getString(R.string.sp_save_userphone), phone).remove(getString(R.string.sp_save_password)).putBoolean(getString(R.string.sp_rember_pwd), false).putBoolean(getString(R.string.sp_save_islogin), true).apply();
                    }
                    // This same handler is passed again, so the key download result arrives in the
                    // cases below.
                    HttpApi.downloadVirtualKeys(LoginActivity.this, this);
                    break;
                case HttpApi.DOWN_KEY_SUCCESSFUL:
                // A failed key download still leads into MainActivity, so login never stops at
                // this step.
                case HttpApi.DOWN_KWY_FAIL:
                    LogUtils.logForSource(this, "start mainactivity");
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                    loginButton.setEnabled(true);
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without returned data, e.g. when the user backs out, the form is left unchanged.
        if (data != null) {
            String phone = data.getStringExtra("userphone");
            String pwd = data.getStringExtra("password");
            if (requestCode == REGISTER) {
                userNameEdit.setText(phone);
                passwordEdit.setText(pwd);
                // After registering, the returned credentials are submitted at once through the
                // same path as a tap on the login button.
                onClick(loginButton);
            } else if (requestCode == REMEMBER) {
                userNameEdit.setText(phone);
                passwordEdit.setText(pwd);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideActionBar();
        // The editor is created once here and used by loginHandler; preferences comes from
        // BaseActivity.
        editor = preferences.edit();
        userNameEdit.setText(preferences.getString(getString(R.string.sp_save_userphone), ""));
        // The saved password is restored only when the remember flag was stored as true.
        if (preferences.getBoolean(getString(R.string.sp_rember_pwd), false)) {
            passwordEdit.setText(preferences.getString(getString(R.string.sp_save_password), ""));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
