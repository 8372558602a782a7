/*
 * Checks that ErrorActivity, started with a "msg" extra, shows that text in its tv_msg view once
 * Robolectric's setup() has created, started and resumed it.
 */
package com.tortano.handheldneighbor.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.tortano.handheldneighbor.Host;
import com.tortano.handheldneighbor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorActivityTest {

    @Test
    public void showsItsMessage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class).putExtra("msg", "网络异常");
        ErrorActivity activity = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        assertEquals("网络异常", Host.text(activity, R.id.tv_msg));
    }
}
