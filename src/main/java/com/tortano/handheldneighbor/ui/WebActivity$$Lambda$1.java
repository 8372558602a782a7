package com.tortano.handheldneighbor.ui;

import com.tencent.smtt.sdk.DownloadListener;

/**
 * Holds the activity and forwards every download callback argument unchanged to its a method.
 */
final class WebActivity$$Lambda$1 implements DownloadListener {
    private final WebActivity arg$1;

    private WebActivity$$Lambda$1(WebActivity webActivity) {
        this.arg$1 = webActivity;
    }

    /**
     * Returns a new listener bound to the given activity on each call.
     */
    public static DownloadListener a(WebActivity webActivity) {
        return new WebActivity$$Lambda$1(webActivity);
    }

    @Override
    public void onDownloadStart(String str, String str2, String str3, String str4, long j) {
        this.arg$1.a(str, str2, str3, str4, j);
    }
}
