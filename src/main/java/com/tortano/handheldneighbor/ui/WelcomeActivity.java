/*
 * Splash screen that decides where each launch goes. On the first run of each app version it sets
 * up a three-page image guide and reveals it after one second; tapping the last page records the
 * version and continues. Otherwise it reads a saved login flag. If the flag is set, it restores
 * the user and starts a virtual key download that is given this activity's handler. If not, it
 * posts LOGIN_ERROR after one second. The handler starts the next screen and finishes this one,
 * and onDestroy drops any pending messages.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.http.HttpApi;
import com.tortano.handheldneighbor.utils.LogUtils;
import com.tortano.handheldneighbor.utils.ToastUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 启动页面
 */
@ContentView(R.layout.activity_welcome)
public class WelcomeActivity extends BaseActivity {
    @ViewInject(R.id.vp_welcome)
    private ViewPager viewPager;
    @ViewInject(R.id.tv_start_use)
    private TextView startButton;

    /**
     * Message codes: LOGIN_SUCCESSFUL starts the virtual key download reporting back to this
     * handler, LOGIN_ERROR opens login (toasting msg.obj if present), LOGIN_FAIL,
     * DOWN_KEY_SUCCESSFUL and DOWN_KWY_FAIL open the main screen, guideMessageWhat reveals the
     * guide pager. Every navigation case finishes this activity.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtils.logForSource(this, "msg.what:" + msg.what);
            switch (msg.what) {
                case HttpApi.LOGIN_SUCCESSFUL: {
                    // Passes this same handler on, so a successful login leads into the key
                    // download instead of navigating straight away.
                    HttpApi.downloadVirtualKeys(WelcomeActivity.this, this);
                    break;
                }
                case HttpApi.LOGIN_ERROR: {
                    Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                    // A toast appears only when the sender attached an object; the delayed empty
                    // LOGIN_ERROR messages posted in this class carry none.
                    if (msg.obj != null) {
                        ToastUtils.getInstance(WelcomeActivity.this).showToast(msg.obj.toString());
                    }
                    startActivity(intent);
                    finish();
                    break;
                }
                // A failed login still opens the main screen, not the login screen.
                case HttpApi.LOGIN_FAIL: {
                    Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                }
                case HttpApi.DOWN_KEY_SUCCESSFUL:
                case HttpApi.DOWN_KWY_FAIL: {
                    Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                }
                // guideMessageWhat is a final int field with a constant initializer, which is why
                // it can serve as a case label.
                case guideMessageWhat: {
                    viewPager.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
    };

    /**
     * 检查登录状态，并进入应用页面
     */
    private void checkLoginAndEnter() {
        // The flag defaults to false when it was never written, so a fresh install goes to the
        // login screen.
        if (preferences.getBoolean(getString(R.string.sp_save_islogin), false)) {
            // Restores the saved user first, then starts the key download, which reports through
            // handler.
            HttpApi.restoreLoginUser(this);
            HttpApi.downloadVirtualKeys(this, handler);
        } else {
            // Delays the jump to login by one second, so the splash stays on screen that long.
            handler.sendEmptyMessageDelayed(HttpApi.LOGIN_ERROR, 1000);
        }
    }

    /**
     * 启动页点击开始使用
     */
    private void onGuideFinished() {
        // Stores the current version string as the first-run marker, so onCreate skips the guide
        // until that string changes.
        preferences.edit().putString(getString(R.string.sp_save_first_run), getString(R.string.app_verson)).apply();
        // Both branches disable the start button first; with the flag set, checkLoginAndEnter
        // reads it again and takes its login path.
        if (preferences.getBoolean(getString(R.string.sp_save_islogin), false)) {
            startButton.setEnabled(false);
            checkLoginAndEnter();
        } else {
            startButton.setEnabled(false);
            handler.sendEmptyMessageDelayed(HttpApi.LOGIN_ERROR, 1000);
        }
    }

    /**
     * The what code for the message that reveals the guide pager.
     */
    private final int guideMessageWhat = 800;
    /**
     * One pager page per drawable, and getCount returns this length.
     */
    int[] guideImages = {R.drawable.guide1, R.drawable.guide2, R.drawable.guide3};
    private PagerAdapter guideAdapter = new PagerAdapter() {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(WelcomeActivity.this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageResource(guideImages[position]);
            // The adapter adds each page to the container itself and returns that view as its key,
            // which isViewFromObject matches by identity and destroyItem removes.
            container.addView(imageView);
            LogUtils.logForSource(this, "instantiateItem position " + position);
            // Index 2 is the last page only while guideImages has three entries.
            if (position == 2) {
                //只有最后一页才添加监听事件
                imageView.setOnClickListener(v -> onGuideClick(v));
            }
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            LogUtils.logForSource(this, "adapter getCount : " + guideImages.length);
            return guideImages.length;
        }

        void onGuideClick(View view) {
            onGuideFinished();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initializes the push SDK with the application context on every launch, before any
        // routing.
        PushManager.getInstance().initialize(this.getApplicationContext());
        hideActionBar();
        // The guide shows whenever the stored first-run value differs from the current version
        // string, including a fresh install where nothing is stored.
        if (!preferences.getString(getString(R.string.sp_save_first_run), "").equals(getString(R.string.app_verson))) {
            // The pager becomes visible through the delayed message, one second after its adapter
            // is set below.
            handler.sendEmptyMessageDelayed(guideMessageWhat, 1000);
            viewPager.setAdapter(guideAdapter);
        } else {
            checkLoginAndEnter();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every pending message and callback, so a delayed navigation cannot fire after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

}
