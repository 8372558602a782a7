/*
 * Shows an agreement page bundled with the app in a WebView, under a title bar whose left text
 * acts as a back button that closes the screen.
 */
package com.tortano.handheldneighbor.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;

import com.tortano.handheldneighbor.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_zhanglian_procotol)
public class ZhangLianProcotolActivity extends BaseActivity {

    @ViewInject(R.id.wv_procotol)
    private WebView webView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideTitleIcons();
        leftTitleText.setText("返回");
        centerTitleText.setText("注册协议");
        rightTitleText.setText("");
        // Loads from the app's assets folder, so the page needs no network.
        webView.loadUrl("file:///android_asset/ZLAgreement.html");
    }

    /**
     * xUtils binds this handler to clicks on the left title view by its id.
     */
    @Event(R.id.tv_left_title)
    private void goBack(View view) {
        finish();
    }

}
