package com.tortano.handheldneighbor.ui;

import com.tencent.smtt.sdk.DownloadListener;

/**
 * Holds the activity and forwards every download callback argument unchanged to its onDownloadStart method.
 */
final class WebDownloadListener implements DownloadListener {
    private final WebActivity activity;

    private WebDownloadListener(WebActivity webActivity) {
        this.activity = webActivity;
    }

    /**
     * Returns a new listener bound to the given activity on each call.
     */
    public static DownloadListener create(WebActivity webActivity) {
        return new WebDownloadListener(webActivity);
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        this.activity.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
    }
}
