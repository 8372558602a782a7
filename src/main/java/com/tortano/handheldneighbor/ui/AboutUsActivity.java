package com.tortano.handheldneighbor.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tortano.handheldneighbor.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * Shows the app name and version.
 */
@ContentView(R.layout.activity_about_us)
public class AboutUsActivity extends BaseActivity {

    @ViewInject(R.id.tv_about_version)
    private TextView versionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideTitleIcons();
        leftTitleText.setText("返回");
        centerTitleText.setText("关于我们");
        rightTitleText.setText("");
        versionText.setText("版本 " + getString(R.string.app_verson));
    }

    @Event(R.id.title_lefttv)
    private void onBack(View view) {
        finish();
    }
}
