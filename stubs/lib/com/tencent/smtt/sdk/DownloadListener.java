// Stand-in for the X5 web core SDK (com.tencent.smtt.sdk): the download callback. It is the system
// WebView's listener, so WebView.setDownloadListener takes it as is.
package com.tencent.smtt.sdk;

public interface DownloadListener extends android.webkit.DownloadListener {
}
