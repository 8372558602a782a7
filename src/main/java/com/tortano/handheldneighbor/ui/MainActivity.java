/*
 * Hosts the four-page main screen with a side drawer, linking a bottom radio group to a ViewPager
 * of fragments and sending drawer taps to other screens. On creation it sets up the door key
 * agent, loads the user's stored virtual keys into it and builds the pages. It may also ask the
 * server for an update; the reply comes back through handler as UPDATE_ADD and is shown as a
 * dialog. While visible it listens to the accelerometer, and a strong shake on the door page, with
 * keys loaded and needSensor armed, starts a device scan through the agent. It also feeds emoji
 * picks and deletes into the reply input of the neighbor page.
 */
package com.tortano.handheldneighbor.ui;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.adapter.MainPagerAdapter;
import com.tortano.handheldneighbor.bean.VirtualKey;
import com.tortano.handheldneighbor.dao.MyDBManager;
import com.tortano.handheldneighbor.http.HttpApi;
import com.tortano.handheldneighbor.service.GetMessageService;
import com.tortano.handheldneighbor.utils.BitmapUtils;
import com.tortano.handheldneighbor.utils.LogUtils;
import com.tortano.handheldneighbor.utils.MyActivityManager;
import com.tortano.handheldneighbor.utils.ToastUtils;
import com.tb.emoji.Emoji;
import com.tb.emoji.FaceFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_main)
public class MainActivity extends BaseActivity {

    /**
     * Arms shake-to-open. It is set from the shake preference (default true) in onCreate, in
     * onStart and when the door tab is picked. It is cleared on other tabs, in onStop and by
     * onShake itself, so one shake starts at most one scan.
     */
    public static boolean needSensor = false;

    /**
     * Message code for handler carrying an update-check result; msg.obj must be a JSONObject for
     * showUpdateDialog.
     */
    public static final int UPDATE_ADD = 173;

    @ViewInject(R.id.drawer_layout)
    public DrawerLayout drawerLayout;

    @ViewInject(R.id.container)
    public FrameLayout container;

    @ViewInject(R.id.tv_num)
    public TextView numText;

    @ViewInject(R.id.vp_content)
    private ViewPager viewPager;

    @ViewInject(R.id.rg_navigation)
    private RadioGroup navigationGroup;

    @ViewInject(R.id.iv_head_image)
    private ImageView headImage;

    @ViewInject(R.id.tv_nick_name)
    private TextView nickName;

    @ViewInject(R.id.tv_integral)
    private TextView integral;

    @ViewInject(R.id.tv_badge)
    private TextView badge;

    private ArrayList<Fragment> fragments;

    /**
     * Rows for the current user's keys from the local database, or null if the query failed;
     * refilled by loadVirtualKeys.
     */
    public List<VirtualKey> virtualKeys;
    private OpenDoorFragment openDoorFragment;
    private GoodNeighborFragment goodNeighborFragment;

    private SensorManager sensorManager;
    private Dialog updateDialog;

    /**
     * Index of the page chosen through the radio group; onShake only acts while it is 0.
     */
    public int currentItem;
    /**
     * True during the one second after a first back press; a second press in that window exits.
     */
    public boolean exitPending = false;
    public Vibrator vibrator;

    /**
     * Message 0 is the delayed reset posted by onBackPressed; UPDATE_ADD is the update-check
     * reply.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    exitPending = false;
                    break;
                case UPDATE_ADD :
                    showUpdateDialog((JSONObject) msg.obj);
                    break;
            }
        }
    };

    /**
     * The update field decides the dialog. "0" shows nothing, "1" offers a dismiss button and "2"
     * offers only exit. The dialog can't be cancelled by back or outside taps, so with "2" the
     * user must update or leave. For any other value the left button keeps its layout text and
     * gets no listener. A missing key throws JSONException, which is logged, and no dialog
     * appears.
     */
    private void showUpdateDialog(JSONObject updateInfo) {
        try {
            String update = updateInfo.getString("update");
            if ("0".equals(update)) return;
            String ver = updateInfo.getString("ver");
            String update_tip = updateInfo.getString("update_tip");
            String next_time = updateInfo.getString("next_time");
            updateDialog = new Dialog(this,android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
            View view = View.inflate(this,R.layout.dialog_update,null);
            updateDialog.setContentView(view);
            updateDialog.setCancelable(false);
            TextView newVersion = (TextView) view.findViewById(R.id.tv_version_name);
            TextView details = (TextView) view.findViewById(R.id.tv_update_details);
            Button left = (Button) view.findViewById(R.id.bt_left);
            Button right = (Button) view.findViewById(R.id.bt_right);
            right.setText("立即去更新");
            right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id="+getPackageName()));
                    // Opens the store listing when an installed app can handle market links;
                    // otherwise shows a web store page inside WebActivity.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Intent webIntent = new Intent(MainActivity.this, WebActivity.class);
                        webIntent.putExtra("url", "http://sj.qq.com/myapp/detail.htm?apkName="+getPackageName());
                        startActivity(webIntent);
                    }
                }
            });
            if ("1".equals(update)) {
                left.setText("稍后再说");
                left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        updateDialog.dismiss();
                    }
                });
            } else if ("2".equals(update)) {
                left.setText("退出");
                left.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MyActivityManager.getInstance().finishAllActivities();
                    }
                });
            }
            newVersion.setText("发现新版本"+ver);
            details.setText(update_tip);
            // next_time is read as seconds and turned into milliseconds: with "3600", onCreate
            // skips the check for the next hour. It is written only when a dialog is about to be
            // shown.
            preferences.edit().putLong(getString(R.string.sp_next_checkupdate_time), System.currentTimeMillis()+Long.parseLong(next_time)*1000).apply();
            updateDialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every listed view ends by calling the drawer call below. ll_self uses request code
     * OPEN_UPDATE_USERINFO_ACTIVITY, which onActivityResult handles.
     */
    @Event({R.id.ll_self, R.id.ll_good_neighor, R.id.ll_le_share, R.id.ll_integral, R.id.ll_open_record,
            R.id.ll_my_wallet, R.id.ll_pay_record, R.id.ll_about_us, R.id.ll_drawer_unknown})
    private void onDrawerItemClick(View view){
        switch (view.getId()) {
            case R.id.ll_self :
                Intent updateInfoIntent = new Intent(this,LeShareUpdataInfoActivity.class);
                updateInfoIntent.putExtra("nickname",MyApplication.currentUser.bizobj.nickname);
                updateInfoIntent.putExtra("head",MyApplication.currentUser.bizobj.photo);
                startActivityForResult(updateInfoIntent,LeShareFragment.OPEN_UPDATE_USERINFO_ACTIVITY);
                break;
            case R.id.ll_good_neighor :
                Intent postsIntent = new Intent(this,PersionPostsActivity.class);
                postsIntent.putExtra("userid",MyApplication.currentUser.bizobj.userid);
                startActivity(postsIntent);
                break;
            case R.id.ll_le_share :
                Intent messagesIntent = new Intent(this,UnReadMessageActivity.class);
                messagesIntent.putExtra("userId", MyApplication.currentUser.bizobj.userid);
                // currentCommunityId is loaded in onCreate from "current_communityid", defaulting to "0".
                messagesIntent.putExtra("communityId", MyApplication.currentCommunityId);
                messagesIntent.putExtra("is_community", false);
                startActivity(messagesIntent);
                break;
            case R.id.ll_integral :
                Intent integralIntent = new Intent(this,WebActivity.class);
                // The integral page gets the user id and session token as query parameters
                // appended to the configured base URL.
                integralIntent.putExtra("url",getString(R.string.integral_url)+"userid="+MyApplication.currentUser.bizobj.userid+"&token="+MyApplication.currentUser.bizobj.token);
                startActivity(integralIntent);
                break;
            case R.id.ll_open_record:
                startActivity(new Intent(this, OpenDoorRecordActivity.class));
                break;
            case R.id.ll_my_wallet:
                Intent walletIntent =new Intent(this,MyWolletActivity.class);
                walletIntent.putExtra("type",1);
                walletIntent.putExtra("walletUrl",getString(R.string.red_wollet_url));
                // With CLEAR_TOP, if the wallet screen is already in the task, the screens above
                // it are closed and it is brought forward.
                walletIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(walletIntent);
                break;
            case R.id.ll_pay_record:
                Intent payRecordIntent =new Intent(this,WebActivity.class);
                payRecordIntent.putExtra("url",getString(R.string.pay_record));
                startActivity(payRecordIntent);
                break;
            case R.id.ll_about_us:
                startActivity(new Intent(this,AboutUsActivity.class));
                break;
        }
        drawerLayout.closeDrawers();
    }
    @Event(value = R.id.ll_left_menu, type = View.OnClickListener.class)
    private void leftMenu(View view){
        // Toggles the start-side drawer.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    @Event(value = R.id.rg_navigation, type = RadioGroup.OnCheckedChangeListener.class)
    private void onCheckedChanged(RadioGroup group, int checkedId) {
        // The page index follows the order built in initFragments: 0 door, 1 life service, 2
        // neighbor, 3 share. An unknown id falls back to page 0.
        int itemId = 0;
        switch (checkedId) {
            case R.id.rb_opendoor:
                // Only the door page re-arms shaking, using the stored preference with true as
                // default.
                needSensor = preferences.getBoolean(getString(R.string.sp_switch_yaoyiyao), true);
                itemId = 0;
                break;
            case R.id.rb_lifeservice:
                needSensor = false;
                itemId = 1;
                break;
            case R.id.rb_goodneighbor:
                needSensor = false;
                itemId = 2;
                break;
            case R.id.rb_share:
                needSensor = false;
                itemId = 3;
                break;
        }
        viewPager.setCurrentItem(itemId);
        ((BaseFragment)fragments.get(itemId)).refreshTitleBar();
        currentItem = itemId;
    }

    @Event(value = R.id.ll_settings, type = View.OnClickListener.class)
    private void onClick(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
        drawerLayout.closeDrawers();
    }

    private void setupPager() {
        MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        // With four pages, a limit of 3 keeps every page alive once created, so switching tabs
        // does not rebuild them.
        viewPager.setOffscreenPageLimit(3);
    }

    private void initFragments() {

        // The agent's own sensor use is turned off. Shakes are detected by sensorListener here and
        // handed to the agent through scanDevices.
        MiaodouKeyAgent.init(this);
        MiaodouKeyAgent.setNeedSensor(false);
        MiaodouKeyAgent.registerBluetooth(this);

        openDoorFragment = new OpenDoorFragment();
        // Door events from the agent are delivered to the door page.
        MiaodouKeyAgent.setMDActionListener(openDoorFragment);
        fragments = new ArrayList<>();
        // The insertion order fixes the page indexes used by onCheckedChanged and
        // onActivityResult.
        fragments.add(openDoorFragment);
        fragments.add(new LifeServiceFragment());
        goodNeighborFragment = new GoodNeighborFragment();
        fragments.add(goodNeighborFragment);

        fragments.add(new LeShareFragment());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideTitleTexts();

        // Publishes this instance through a static field on the application class.
        MyApplication.mainActivity = this;

        startService(new Intent(this, GetMessageService.class));

        // The pages and pager are built before the first tab is checked, because onCheckedChanged
        // reads fragments and moves viewPager.
        initFragments();
        loadVirtualKeys();
        setupPager();

        ((RadioButton) navigationGroup.getChildAt(0)).setChecked(true);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        needSensor = preferences.getBoolean(getString(R.string.sp_switch_yaoyiyao), true);

       FaceFragment faceFragment= FaceFragment.newInstance();
        // Places the emoji panel fragment into the container view.
        getSupportFragmentManager().beginTransaction().add(R.id.container,faceFragment).commit();

        // The stored time defaults to 0, so the first launch always checks. Later launches wait
        // until the time written by showUpdateDialog.
        long nexttime = preferences.getLong(getString(R.string.sp_next_checkupdate_time), 0);
        if (System.currentTimeMillis() >= nexttime) {
            HttpApi.checkUpdate(this, handler);
        }
        MyApplication.currentCommunityId=preferences.getString("current_communityid","0");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the agent and drops the accelerometer listener as the activity ends.
        MiaodouKeyAgent.unregisterMiaodouAgent();
        sensorManager.unregisterListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
    }

    public SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float[] values = event.values;
            float x = values[0]; // x轴方向的重力加速度，向右为正
            float y = values[1]; // y轴方向的重力加速度，向前为正
            float z = values[2]; // z轴方向的重力加速度，向上为正

            // Values are in m/s², so at rest one axis reads about 9.8 and nothing fires. A reading
            // such as x = 20 or z = -21 on any axis counts as a shake.
            if (Math.abs(x) > 19 || Math.abs(y) > 19 || Math.abs(z) > 19) {
                onShake();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    public void onShake() {
        // A shake only acts when armed, with at least one key in the agent, on page 0 with the
        // door tab checked.
        if (needSensor && (MiaodouKeyAgent.keyList != null && MiaodouKeyAgent.keyList.size() > 0)
                && currentItem == 0 && navigationGroup.getCheckedRadioButtonId() == R.id.rb_opendoor) {
            if (preferences.getBoolean(getString(R.string.sp_switch_zhendong), true)){
                vibrator.vibrate(300);
            }
            openDoorFragment.playSound(this, R.raw.shake);
            LogUtils.logForSource(this,"needSensor : " + needSensor + "\tcurrentItem : " + currentItem);
            // Disarmed before scanning so the burst of sensor events from the same shake does not
            // start more scans; onStart or choosing the door tab re-arms it.
            needSensor = false;
            // Puts the door page in its opening state before the scan begins.
            openDoorFragment.prepareOpenState(null);
            MiaodouKeyAgent.scanDevices();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads the drawer's user info each time the activity becomes visible.
        refreshUserInfo();
        // Re-arms shake each time the activity becomes visible. onStop disarms it and releases the
        // accelerometer so background shakes are ignored.
        needSensor = preferences.getBoolean(getString(R.string.sp_switch_yaoyiyao), true);
        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onStop() {
        super.onStop();
        needSensor = false;
        sensorManager.unregisterListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
    }

    public void refreshUserInfo(){
        // The same avatar URL is bound to two image views.
        x.image().bind(headImage,MyApplication.currentUser.bizobj.photo, BitmapUtils.avatarOptions);
        x.image().bind(leftUserIcon, MyApplication.currentUser.bizobj.photo, BitmapUtils.avatarOptions);
        nickName.setText(MyApplication.currentUser.bizobj.nickname);
        integral.setText("积分:"+MyApplication.currentUser.bizobj.score);
        badge.setText("徽章:"+MyApplication.currentUser.bizobj.badge);
    }

    public void loadVirtualKeys() {
        // Cleared first so a failed query leaves null rather than the previous list.
        virtualKeys = null;
        try {
            // Selects keys whose userId matches the user's phone number, ordered by deadline and
            // then key_id.
            virtualKeys = MyDBManager.db.selector(VirtualKey.class).orderBy("deadline")
                    .where("userId", "=", MyApplication.currentUser.bizobj.tel).orderBy("key_id").findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }

        // The agent's key list is replaced only when rows were found; an empty result keeps any
        // earlier list in the agent.
        if (virtualKeys != null && virtualKeys.size() > 0) {
            MiaodouKeyAgent.keyList = VirtualKey.getMDVirtualKeys(this,virtualKeys);
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            // The first press shows a toast and arms exitPending, and handler clears it after 1000
            // ms. Only a second press within that second closes every activity.
            if (exitPending){
                MyActivityManager.getInstance().finishAllActivities();
            }else {
                exitPending = true;
                ToastUtils.getInstance(this).showToast(getString(R.string.again_click_exit));
                handler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    }

    @Override
    public void onEmojiClick(Emoji emoji) {

        if (emoji != null) {
            // A negative selection start means the field has no cursor, so the emoji text is
            // appended; otherwise it is inserted at the cursor.
            int start = goodNeighborFragment.replyInput.getSelectionStart();
            Editable editable = goodNeighborFragment.replyInput.getEditableText();
            if (start < 0) {
                editable.append(emoji.getContent());
            } else {
                editable.insert(start, emoji.getContent());
            }
        }
    }

    @Override
    public void onEmojiDelete() {
            // Works on the end of the text, not the cursor. A trailing bracketed token is removed
            // whole, so "hi[smile]" becomes "hi". Text ending in "]" without any "[", or ending in
            // any other character, gets one simulated delete key press instead.
            String text = goodNeighborFragment.replyInput.getText().toString();
            if (text.isEmpty()) {
                return;
            }
            if ("]".equals(text.substring(text.length() - 1, text.length()))) {
                int start = text.lastIndexOf("[");
                if (start == -1) {
                    KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                    goodNeighborFragment.replyInput.onKeyDown(KeyEvent.KEYCODE_DEL, event);
                    return;
                }
                goodNeighborFragment.replyInput.getText().delete(start, text.length());
            } else {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                goodNeighborFragment.replyInput.onKeyDown(KeyEvent.KEYCODE_DEL, event);
            }
    }

    public void setNavigationVisible(boolean visible) {
        if (visible) {
            navigationGroup.setVisibility(View.VISIBLE);
        } else {
            // GONE also frees the group's layout space, unlike INVISIBLE.
            navigationGroup.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // OPEN_UPDATE_USERINFO_ACTIVITY comes from the ll_self entry. On "update_successful" both
        // the share page (index 3) and the drawer's user info are reloaded.
        if (requestCode == LeShareFragment.OPEN_UPDATE_USERINFO_ACTIVITY && data != null) {
            String updateState = data.getExtras().getString("update_state");
            if ("update_successful".equals(updateState)) {
                ((LeShareFragment) fragments.get(3)).onRefresh();
                refreshUserInfo();
            }
        }
    }
}
