package com.tortano.handheldneighbor.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.tencent.smtt.sdk.WebView;
import com.tortano.handheldneighbor.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * Shows the page given in extra "url". Downloads are handed to another app.
 */
@ContentView(R.layout.activity_web)
public class WebActivity extends BaseActivity {

    @ViewInject(R.id.wv_web)
    private WebView webView;
    @ViewInject(R.id.bt_web_back)
    private Button backButton;
    @ViewInject(R.id.bt_web_close)
    private Button closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setDownloadListener(WebDownloadListener.create(this));
        backButton.setOnClickListener(WebBackClickListener.create(this));
        closeButton.setOnClickListener(WebCloseClickListener.create(this));
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Back: one page back in the web view, or leaves when there is none.
     */
    void onBackClick(View view) {
        if (webView.canGoBack())
            webView.goBack();
        else
            finish();
    }

    /**
     * Close: leaves at once.
     */
    void onCloseClick(View view) {
        finish();
    }
}
