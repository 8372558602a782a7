/*
 * Wraps one WebView in a frame layout and configures it once at construction. It adds the
 * page-history rules the browser activity uses. The constructors chain to the three-argument one,
 * which creates the WebView and then applies settings and a client. The client keeps web links
 * inside the view, hands other schemes to the system, and unblocks network images when a page
 * finishes.
 */
package com.velnetor.dbo.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class JrmfMyWebView extends FrameLayout {

    private WebView webView = null;

    private Context context = null;

    public JrmfMyWebView(Context context) {
        this(context, null);
    }

    public JrmfMyWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JrmfMyWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initWebView();
        configureWebView();
    }


    /**
     * The WebView fills the frame and has a transparent background, so the frame's own background
     * shows through.
     */
    private void initWebView() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        webView = new WebView(context);
        webView.setBackgroundColor(Color.TRANSPARENT);

        addView(webView, params);
    }

    private void configureWebView() {

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.requestFocus();
        webView.requestFocusFromTouch();
        // Every new wrapper starts with cleared cache, history and form data, and draws with
        // software rendering.
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        // Setters keep only their last value, so wide viewport ends up enabled and initial focus
        // ends up disabled.
        settings.setUseWideViewPort(false);

        // 设置支持显示大窗口WebView
        settings.setUseWideViewPort(true);

        // 自适应Content并完整显示
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        settings.setNeedInitialFocus(true);
        settings.setNeedInitialFocus(false);

        settings.setLoadsImagesAutomatically(true);

        // Pages are fetched from the network rather than from the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        settings.setLoadWithOverviewMode(true);
        // 设置WebView不支持缩放
        settings.setSupportZoom(false);
        // 设置WebView不显示缩放工具
        settings.setBuiltInZoomControls(false);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setDomStorageEnabled(true);

        // 页面加载完成前不加载网络图片
        settings.setBlockNetworkImage(true);
        // Page script may open windows without a user gesture.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setWebViewClient(new WebViewClient(){
            // Lifts the image block set above once a page finishes. Nothing here sets it back, so
            // later pages in the same view load images right away.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 页面加载完成后再加载网络图片
                webView.getSettings().setBlockNetworkImage(false);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {

                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            // http and https addresses return false, so the WebView loads them itself. Any other
            // scheme goes to an ACTION_VIEW intent and returns true so the WebView does not load
            // it. If no app can handle it, the link is silently dropped.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    return false;
                }
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                }
                return true;
            }
        });

    }

    /**
     * Steps back one page when history allows, otherwise finishes the given activity; unlike
     * canGoBack, it does not check the detail pages.
     */
    public void goBack(Activity activity) {

        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            activity.finish();
        }


    }


    public void loadUrl(String url) {
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * Returns false when there is no history, and also while the current URL contains either
     * detail page path, so back from those pages closes the activity.
     */
    public boolean canGoBack(Activity activity) {
        boolean goback = webView.canGoBack();
        if (goback) {
            if (webView.getUrl().contains("grabBriberyMoneyDetail.shtml")
                    || webView.getUrl().contains("cardCoupon/detail.shtml")) {
                goback = false;
            }
        }
        return goback;
    }

    public WebView getWebView() {
        return webView;
    }
}
