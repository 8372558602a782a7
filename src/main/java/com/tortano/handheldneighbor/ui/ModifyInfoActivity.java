/*
 * Edits one profile field, either the nickname or the sex, chosen in onCreate from which of the
 * two string extras the launching intent carries. submit validates the value, sends it with
 * HttpApi.updateUserInfo together with handler and shows a wait dialog. handler then either
 * returns the value to the caller and finishes, or shows the error and keeps the screen open. If
 * both extras or neither are present, the title and view visibility stay as the layout defines
 * them, and submitting follows the nickname path.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.http.HttpApi;
import com.tortano.handheldneighbor.utils.DialogUtils;
import com.tortano.handheldneighbor.utils.LogUtils;
import com.tortano.handheldneighbor.utils.ToastUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_modify_info)
public class ModifyInfoActivity extends BaseActivity{

    @ViewInject(R.id.et_modify_name)
    private EditText nameEdit;

    @ViewInject(R.id.iv_man)
    private ImageView manImage;

    @ViewInject(R.id.iv_wuman)
    private ImageView womanImage;

    @ViewInject(R.id.ll_sex)
    private LinearLayout sexLayout;

    /**
     * Sex code: "1" for man, "0" for woman; null until set from the intent or a tap.
     */
    String sex;
    String nickname;

    /**
     * True for sex editing, false for nickname editing; it chooses both the request arguments in
     * submit and the result code in handler.
     */
    boolean isSexMode;

    /**
     * Result codes returned to the caller instead of RESULT_OK, telling it which field changed.
     */
    final int nicknameResultCode =505;
    final int sexResultCode =506;

    @Event(value = R.id.ll_back,type = View.OnClickListener.class)
    private void onback(View view){
        finish();
    }

    @Event(value = R.id.ll_man,type = View.OnClickListener.class)
    private void selectMan(View view){
        sex="1";
        // The enabled state marks the selected icon; the other is disabled.
        womanImage.setEnabled(false);
        manImage.setEnabled(true);
    }

    @Event(value = R.id.ll_wuman,type = View.OnClickListener.class)
    private void selectWuMan(View view){
        sex="0";
        manImage.setEnabled(false);
        womanImage.setEnabled(true);
    }

    @Event(value = R.id.tv_submit,type = View.OnClickListener.class)
    private void submit(View view){
        if(isSexMode){
            // Only "0" and "1" are accepted as a sex value.
            if(!sex.equals("0")&&!sex.equals("1")){
                ToastUtils.getInstance(this).showToast("请选择性别");
                return;
            }
            HttpApi.updateUserInfo(this, MyApplication.currentCommunityId,null,null,sex,null,null,handler);
        }else{
            // Whitespace is trimmed, so a blank name is rejected.
            nickname = nameEdit.getText().toString().trim();
            if(TextUtils.isEmpty(nickname)){
                ToastUtils.getInstance(this).showToast("昵称不能为空");
                return;
            }
            HttpApi.updateUserInfo(this, MyApplication.currentCommunityId,nickname,null,sex,null,null,handler);
        }
        // The wait dialog is dismissed by handler on either reply.
        DialogUtils.showWaitDialog(this, "请稍等...");
    }

    /**
     * UPDATE_LESHARE_SELF_SUCCESSFUL means success: return the submitted value and finish.
     * UPDATE_LESHARE_SELF_FAIL means failure: show the message in msg.obj, or a fallback, and stay
     * open for a retry.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HttpApi.UPDATE_LESHARE_SELF_SUCCESSFUL:
                    Intent intent = new Intent();
                    // The value sent in submit is handed back under the matching key and result
                    // code.
                    if(isSexMode){
                        intent.putExtra("sex",sex);
                        setResult(sexResultCode,intent);
                    }else{
                        intent.putExtra("nickname", nickname);
                        setResult(nicknameResultCode, intent);
                    }
                   DialogUtils.dismissProgressDialog();
                    finish();
                    break;
                case HttpApi.UPDATE_LESHARE_SELF_FAIL:
                    // Falls back to a fixed message when the reply carries no text.
                    ToastUtils.getInstance(ModifyInfoActivity.this).showToast((msg.obj == null) ? "修改失败" : msg.obj.toString());
                    DialogUtils.progressDialog.dismiss();
                    DialogUtils.dismissProgressDialog();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideTitleIcons();
         rightTitleText.setText("提交");
        leftTitleText.setText("返回");
        manImage.setEnabled(false);
        womanImage.setEnabled(false);

        /**
         * 判断是修改昵称还是修改性别
         */
        Intent intent = getIntent();
        if(intent!=null){
            String nicknameExtra = intent.getStringExtra("nickname");
            String sexExtra = intent.getStringExtra("sex");
            // Sex mode needs only the sex extra; nickname mode needs only the nickname extra.
            if(nicknameExtra==null&&sexExtra!=null){
                centerTitleText.setText("性别");
                isSexMode=true;
               LogUtils.logForSource(this,"sex : "+sexExtra);
                sex = sexExtra;
                // Calling the tap handlers with null preselects the stored value; any other code
                // leaves both icons disabled.
                if(sexExtra.equals("0")){
                     selectWuMan(null);
                }else if(sexExtra.equals("1")){
                    selectMan(null);
                }
                sexLayout.setVisibility(View.VISIBLE);
                nameEdit.setVisibility(View.GONE);
            }else if(nicknameExtra!=null&&sexExtra==null){
                centerTitleText.setText("昵称");
                isSexMode=false;
                nickname=nicknameExtra;
                sexLayout.setVisibility(View.GONE);
                nameEdit.setVisibility(View.VISIBLE);
                // Pre-fills the field with the current nickname.
                nameEdit.setText(nicknameExtra);
            }
        }
    }

}
