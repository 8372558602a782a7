package com.tortano.handheldneighbor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.http.HttpApi;
import com.tortano.handheldneighbor.utils.ToastUtils;

import java.util.regex.Pattern;

import org.xutils.common.util.MD5;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * Registers a user (extra "action" true) or resets a password (false). On success the phone and
 * password go back to LoginActivity as "userphone" and "password".
 */
@ContentView(R.layout.activity_register)
public class RegisterActivity extends BaseActivity {

    @ViewInject(R.id.et_register_phone)
    private EditText phoneEdit;
    @ViewInject(R.id.et_register_code)
    private EditText codeEdit;
    @ViewInject(R.id.et_register_password)
    private EditText passwordEdit;
    @ViewInject(R.id.tv_register_agreement)
    private TextView agreementText;
    private boolean register;
    private String phone;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        register = getIntent().getBooleanExtra("action", true);
        hideTitleIcons();
        leftTitleText.setText("返回");
        centerTitleText.setText(register ? "注册" : "找回密码");
        rightTitleText.setText("");
        if (register)
            agreementText.setVisibility(View.VISIBLE);
    }

    private boolean isValidPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.getInstance(this).showToast(getString(R.string.userphone_cannot_null));
            return false;
        }
        if (!Pattern.compile("^1[0-9]{10}$").matcher(phone).matches()) {
            ToastUtils.getInstance(this).showToast(getString(R.string.userphone_format_error));
            return false;
        }
        return true;
    }

    @Event(R.id.title_lefttv)
    private void onBack(View view) {
        finish();
    }

    @Event(R.id.tv_register_agreement)
    private void showAgreement(View view) {
        startActivity(new Intent(this, ZhangLianProcotolActivity.class));
    }

    /**
     * now_time is the current time in milliseconds; sms_sign is the lower-case hex MD5 of the phone
     * followed by now_time.
     */
    @Event(R.id.bt_register_get_code)
    private void getCode(View view) {
        String tel = phoneEdit.getText().toString().trim();
        if (!isValidPhone(tel)) return;
        String time = String.valueOf(System.currentTimeMillis());
        HttpApi.sendSms(this, tel, register, time, MD5.md5(tel + time), handler);
    }

    @Event(R.id.bt_register_submit)
    private void submit(View view) {
        phone = phoneEdit.getText().toString().trim();
        if (!isValidPhone(phone)) return;
        String code = codeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            ToastUtils.getInstance(this).showToast(getString(R.string.sms_code_cannot_null));
            return;
        }
        password = passwordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            ToastUtils.getInstance(this).showToast(getString(R.string.password_cannot_null));
            return;
        }
        if (register)
            HttpApi.userRegister(this, phone, password, code, handler);
        else
            HttpApi.resetPassword(this, phone, password, code, handler);
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HttpApi.SEND_SMS_SUCCESSFUL:
                    ToastUtils.getInstance(RegisterActivity.this).showToast(getString(R.string.sms_code_sent));
                    break;
                case HttpApi.REGISTER_SUCCESSFUL:
                case HttpApi.RESET_SUCCESSFUL:
                    Intent data = new Intent();
                    data.putExtra("userphone", phone);
                    data.putExtra("password", password);
                    setResult(RESULT_OK, data);
                    finish();
                    break;
                case HttpApi.SEND_SMS_FAIL:
                case HttpApi.REGISTER_FAIL:
                case HttpApi.RESET_FAIL:
                    ToastUtils.getInstance(RegisterActivity.this).showToast(String.valueOf(msg.obj));
                    break;
            }
        }
    };
}
