/*
 * Lets the logged-in user edit their community profile: head image, nickname, sex and birthday.
 * onCreate shows the nickname and head passed in the intent, puts a placeholder birthday on screen
 * and requests the rest from HttpApi; handler stores the reply in userInfo, and showUserInfo fills
 * the fields. A new head is picked, previewed and uploaded, after being re-encoded to JPEG on a
 * worker thread when the file is over 300 KB. The birthday is chosen in a dialog and uploaded at
 * once, while nickname and sex results from ModifyInfoActivity are only displayed here. Each
 * success passes through handler, which marks the intent with "update_state" and returns it as the
 * result.
 */
package com.tortano.handheldneighbor.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.http.HttpApi;
import com.tortano.handheldneighbor.utils.BitmapUtils;
import com.tortano.handheldneighbor.utils.DialogUtils;
import com.tortano.handheldneighbor.utils.LogUtils;
import com.tortano.handheldneighbor.utils.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.xutils.common.util.FileUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_update_info)
public class LeShareUpdataInfoActivity extends BaseActivity {

    @ViewInject(R.id.tv_sex)
    private TextView sexText;
    @ViewInject(R.id.tv_birthday)
    private TextView birthdayText;
    @ViewInject(R.id.tv_build)
    private TextView buildText;
    /**
     * The head image picked most recently; the worker thread in uploadPickedHead reads it.
     */
    private File selectedHeadFile;
    /**
     * Request codes that tell onActivityResult which screen answered: the head picker, the
     * nickname edit or the sex edit.
     */
    public static final int REQUEST_CODE_MODIFY_HEAD = 500;
    public static final int REQUEST_CODE_RENAME = 501;
    public static final int REQUEST_CODE_RESEX = 502;
    /**
     * sex holds the server code, "0" or "1" as showUserInfo reads it, and is handed to the sex
     * editor; nickname goes to the rename screen.
     */
    private String nickname, headUrl, sex;
    @ViewInject(R.id.iv_head)
    private ImageView headImage;
    @ViewInject(R.id.tv_nickname)
    private TextView nicknameText;

    /**
     * Takes the first path from the picker result, shows it in headImage at once and opens a wait
     * dialog, which handler closes through DialogUtils on failure or success. Files up to 300 *
     * 1024 = 307200 bytes are uploaded as they are. A larger one, e.g. 500 KB, is decoded, shrunk
     * by BitmapUtils.compressBitmap and written as a quality-90 JPEG on a new thread, and that
     * copy is uploaded.
     */
    private void uploadPickedHead(Intent data) {
        if (data != null && data.getStringArrayListExtra("select_result") != null) {
            List<String> paths = data.getStringArrayListExtra("select_result");
            selectedHeadFile = new File(paths.get(0));
            if (selectedHeadFile != null)
                x.image().bind(headImage, selectedHeadFile.getPath(), BitmapUtils.avatarOptions);
            DialogUtils.showWaitDialog(this, "正在修改");
            final String type;
            if (selectedHeadFile == null) {
                type = "0";
            } else {
                type = "1";
            }
            if (selectedHeadFile != null && FileUtil.getFileOrDirSize(selectedHeadFile) > 300 * 1024) {
                // Decoding and compressing a large image runs off the main thread; results reach
                // the screen only through handler.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        Bitmap bm = BitmapFactory.decodeFile(selectedHeadFile.getPath());
                        // If the target path exists as a plain file, it is replaced by a directory
                        // so the JPEG can be written inside it.
                        File dirFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getString(R.string.app_name) + "/updateImage");
                        if (!dirFile.exists()) {
                            dirFile.mkdirs();
                        } else {
                            if (dirFile.isFile()) {
                                dirFile.delete();
                                dirFile.mkdirs();
                            }
                        }
                        // A millisecond timestamp in the name gives each upload its own file.
                        File file = new File(dirFile.getPath() + "/" + "image" + System.currentTimeMillis() + ".jpg");
                        FileOutputStream out = null;
                        try {
                            if (!file.exists()) {
                                file.createNewFile();
                            }
                            out = new FileOutputStream(file);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // With no file to write, the failure closes the wait dialog as a failed
                        // upload does.
                        if (out == null) {
                            handler.obtainMessage(HttpApi.UPDATE_LESHARE_SELF_FAIL, "图片保存失败").sendToTarget();
                            return;
                        }
                        bm = BitmapUtils.compressBitmap(bm);
                        bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        HttpApi.updateUserInfo(LeShareUpdataInfoActivity.this,
                                MyApplication.currentCommunityId, null, null, null, type, file, handler);
                    }
                }.start();
            } else {
                // Smaller files are passed to HttpApi directly, with no copy made.
                HttpApi.updateUserInfo(this,
                        MyApplication.currentCommunityId, null, "", "", type, selectedHeadFile, handler);
            }
        }
    }


    @Event(R.id.ll_back)
    private void cancle(View v) {
        finish();
    }

    /**
     * Opens the single-image picker with the camera allowed; the result returns under
     * REQUEST_CODE_MODIFY_HEAD.
     */
    @Event(R.id.ll_take_photo)
    private void openPhotosGallay(View v) {
        MultiImageSelector
                .create()
                .showCamera(true)
                .count(1)
                .single().start(LeShareUpdataInfoActivity.this, REQUEST_CODE_MODIFY_HEAD);
    }

    /**
     * Server fields from getLeshareUserSimple, keyed by "sex", "birthday" and "build_name"; set
     * only by the success case in handler.
     */
    private ArrayMap<String, String> userInfo;

    /**
     * Fills the labels from userInfo. Sex "0" shows 女 and "1" shows 男; any other value leaves the
     * label as it was. The birthday is a millisecond timestamp string, shown in Chinese date form
     * and also kept as yyyyMMdd for the date dialog; an empty value or the text "null" falls back
     * to 1980-01-01.
     */
    private void showUserInfo() {
        sex = userInfo.get("sex");
        if (!TextUtils.isEmpty(sex)) {
            if ("0".equals(sex)) {
                sexText.setText("女");
            } else if ("1".equals(sex)) {
                sexText.setText("男");
            }
        }
        String birthday = userInfo.get("birthday");
        if (!TextUtils.isEmpty(birthday) && !"null".equals(birthday)) {
            birthdayText.setText(DateFormat.format("yyyy年MM月dd日", Long.parseLong(birthday)));
            this.birthday = DateFormat.format("yyyyMMdd", Long.parseLong(birthday)).toString();
        } else {
            birthdayText.setText("1980年01月01日");
            this.birthday = "19800101";
        }
        String buildName = userInfo.get("build_name");
        if (!TextUtils.isEmpty(buildName)) {
            buildText.setText(buildName);
        }
    }

    /**
     * Opens ModifyInfoActivity with the current nickname; the new one comes back under
     * REQUEST_CODE_RENAME.
     */
    @Event(R.id.ll_reName)
    private void reName(View v) {
        Intent reName = new Intent(this, ModifyInfoActivity.class);
        reName.putExtra("nickname", nickname);
        startActivityForResult(reName, REQUEST_CODE_RENAME);
    }

    @Event(R.id.ll_reSex)
    private void reSex(View v) {
        Intent reSex = new Intent(this, ModifyInfoActivity.class);
        reSex.putExtra("sex", sex);
        startActivityForResult(reSex, REQUEST_CODE_RESEX);
    }

    /**
     * Birthday as eight digits yyyyMMdd, e.g. "19850312"; the dialog reads it to preset the picker
     * and overwrites it on confirm.
     */
    private String birthday;

    /**
     * Date the confirm button will use, with a 1-based month, unlike DatePicker's 0-based month.
     */
    int pickedYear, pickedMonth, pickedDay;

    /**
     * Shows a date dialog preset to the current birthday; confirm uploads the chosen date, and
     * cancel only closes the dialog.
     */
    @Event(R.id.ll_select_birthday)
    private void selectBirthday(View v) {

        final Dialog dialog = new Dialog(this);
        View contentView = View.inflate(this, R.layout.dialog_select_birthday, null);
        DatePicker datePicker = (DatePicker) contentView.findViewById(R.id.tp_time);
        TextView confirm = (TextView) contentView.findViewById(R.id.tv_ok);
        TextView cancle = (TextView) contentView.findViewById(R.id.tv_cancle);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Months and days under 10 get a leading zero, so year 1985, month 3, day 12 gives
                // "19850312".
                birthday = "" + pickedYear + (pickedMonth >= 10 ? pickedMonth : ("0" + pickedMonth)) + (pickedDay >= 10 ? pickedDay : ("0" + pickedDay));
                LogUtils.logForSource(this, "birthday:\t" + birthday + "\tyear:month:day\t" + pickedYear + ":" + pickedMonth + ":" + pickedDay);
                // Only an eight-character value, i.e. one with a four-digit year, is shown and
                // uploaded.
                if (!TextUtils.isEmpty(birthday) && birthday.length() == 8) {
                    birthdayText.setText(birthday.substring(0, 4) + "年" + birthday.substring(4, 6) + "月" + birthday.substring(6, 8) + "日");
                    HttpApi.updateUserInfo(LeShareUpdataInfoActivity.this,
                            MyApplication.currentCommunityId, null, birthday, null, null, null, handler);
                }
            }
        });
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);

        int year, month, day;
        // "19850312" splits into year 1985, month 2 and day 12, since DatePicker counts months
        // from 0; any other length falls back to 1990-01-01.
        if (birthday != null && birthday.length() == 8) {
            year = Integer.parseInt(birthday.substring(0, 4));
            month = Integer.parseInt(birthday.substring(4, 6)) - 1;
            day = Integer.parseInt(birthday.substring(6, 8));
        } else {
            year = 1990;
            month = 0;
            day = 1;
            birthday = "19900101";
        }
        // 未修改日期时确认也使用当前显示的日期
        pickedYear = year;
        pickedMonth = month + 1;
        pickedDay = day;

        // The listener keeps pickedYear, pickedMonth and pickedDay in step with the picker and
        // converts the month back to 1-based.
        datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                LogUtils.logForSource(this, "date:" + year + monthOfYear + dayOfMonth);
                pickedYear = year;
                pickedMonth = monthOfYear + 1;
                pickedDay = dayOfMonth;
            }
        });
        // setCalendarViewShown exists from API 11; hiding the calendar leaves the picker without
        // its calendar pane.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            datePicker.setCalendarViewShown(false);
        }
        dialog.show();
    }

    /**
     * Routes results by request code. Nickname and sex results only update the labels and fields
     * here, then post the success message to handler, which shows a toast and sets this activity's
     * result; a null intent changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_MODIFY_HEAD:
                uploadPickedHead(data);
                break;
            case REQUEST_CODE_RENAME:
                if (data != null) {
                    String newNickname = data.getStringExtra("nickname");
                    if (newNickname != null)
                        nicknameText.setText(newNickname);
                    // Stored even when null, so a result without "nickname" clears the saved
                    // value.
                    nickname = newNickname;
                    handler.sendEmptyMessage(HttpApi.UPDATE_LESHARE_SELF_SUCCESSFUL);
                }
                break;
            case REQUEST_CODE_RESEX:
                if (data != null) {
                    String newSex = data.getStringExtra("sex");
                    if (newSex != null)
                        sexText.setText(newSex.equals("0") ? "女" : "男");
                    sex = newSex;
                    handler.sendEmptyMessage(HttpApi.UPDATE_LESHARE_SELF_SUCCESSFUL);
                }
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideTitleIcons();
        leftTitleText.setText("取消");
        centerTitleText.setText("编辑资料");
        rightTitleText.setVisibility(View.GONE);
        Intent intent = getIntent();
        nickname = intent.getStringExtra("nickname");
        headUrl = intent.getStringExtra("head");
        // Blank extras leave the layout's own text and image in place.
        if (!TextUtils.isEmpty(nickname))
            nicknameText.setText(nickname);
        if (!TextUtils.isEmpty(headUrl))
            x.image().bind(headImage, headUrl, BitmapUtils.avatarOptions);
        // These are placeholder values until getLeshareUserSimple responds, when showUserInfo overwrites
        // them.
        birthday = "19800101";
        birthdayText.setText("1980年01月01日");
        // Asks for the current user's details in the current community; the reply arrives in
        // handler as GET_LESHARE_USER_SIMPLE_SUCCESSFUL or GET_LESHARE_USER_SIMPLE_FAIL.
        HttpApi.getLeshareUserSimple(this, MyApplication.currentCommunityId, MyApplication.currentUser.bizobj.userid, handler);
    }

    /**
     * Created on the main thread, so messages posted from the upload worker thread are handled
     * there too.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HttpApi.GET_LESHARE_USER_SIMPLE_FAIL:
                case HttpApi.UPDATE_LESHARE_SELF_FAIL:
                    // Failure messages carry their text in msg.obj, which is shown before the wait
                    // dialog is closed.
                    ToastUtils.getInstance(LeShareUpdataInfoActivity.this).showToast(msg.obj.toString());
                    DialogUtils.dismissProgressDialog();
                    break;
                case HttpApi.UPDATE_LESHARE_SELF_SUCCESSFUL:
                    ToastUtils.getInstance(LeShareUpdataInfoActivity.this).showToast(getString(R.string.update_successful));
                    // The intent that started the screen is returned with "update_state" set.
                    // Result code 0 equals Activity.RESULT_CANCELED, so the extra, not the code,
                    // marks the update.
                    Intent updateSuccessful = getIntent();
                    updateSuccessful.putExtra("update_state", "update_successful");
                    setResult(0, updateSuccessful);
                    DialogUtils.dismissProgressDialog();
                    break;
                case HttpApi.GET_LESHARE_USER_SIMPLE_SUCCESSFUL:
                    userInfo = (ArrayMap<String, String>) msg.obj;
                    showUserInfo();
                    break;
            }
        }
    };
}
