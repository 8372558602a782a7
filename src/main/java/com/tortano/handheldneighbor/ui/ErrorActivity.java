/*
 * Shows an error message passed in the intent's "msg" extra under a title bar that reads back and
 * error, and closes when the left title text is tapped.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.tortano.handheldneighbor.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_error)
public class ErrorActivity extends BaseActivity
{
    @ViewInject(R.id.tv_msg)
    TextView msgText;

    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The icons are hidden and the three title texts are set without null checks, so this
        // layout has to provide all three.
        hideTitleIcons();
        leftTitleText.setText("返回");
        centerTitleText.setText("错误");
        rightTitleText.setText("");

        Intent data = getIntent();
        if (data != null){
            String msg = data.getStringExtra("msg");
            // With no msg extra, the text already in the layout stays.
            if (msg != null)
                msgText.setText(msg);
        }
    }

    /**
     * The left title text acts as the back button by finishing the activity.
     */
    @Event(R.id.title_lefttv)
    private void onBack(View view){
        finish();
    }
}
