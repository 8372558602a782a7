// Stand-in for the X5 web core SDK (com.tencent.smtt.sdk): the X5 WebView is the system WebView here
// (so Robolectric's WebView shadow does the work); settings, clients and the download listener are the
// android.webkit ones.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.util.AttributeSet;

public class WebView extends android.webkit.WebView {
    public WebView(Context context) {
        super(context);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
