/*
 * Shows a web page full screen in one of two layouts chosen by the "type" extra: a bare web view
 * for a given URL, or a toolbar with back, title and close controls above a web view that opens a
 * wallet URL with a token. Both layouts expose a JavaScript bridge named js2java_android and a
 * chrome client that copies page titles into the toolbar. The toolbar back button, the hardware
 * back key and the page's close call all go through handleBack.
 */
package com.velnetor.dbo.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class JrmfBrowserActivity extends Activity implements View.OnClickListener {

    /**
     * Toolbar views are created only in the wallet layout and stay null for type 0, which is why
     * the title callback checks titleView.
     */
    TextView backButton;
    TextView titleView;
    TextView closeButton;
    private JrmfMyWebView webView;

    /**
     * Converts dp to pixels, rounding to the nearest pixel: at density 2.0, 48 dp gives 96.5,
     * which truncates to 96; at density 1.5, 9 dp gives 13.5 + 0.5 = 14.
     */
    private int dpToPx(float dp) {
        return (int) (this.getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    /**
     * Steps back through page history when the wrapper allows it. The wrapper refuses on its two
     * detail pages, so pressing back on them closes the activity.
     */
    private void handleBack() {
        if (webView.canGoBack(this)) {
            webView.goBack(this);
        } else {
            finish();
        }
    }

    void loadUrl(String url) {

        webView.loadUrl(url);

    }

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            handleBack();
        } else if (view == closeButton) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Type 0 comes from JrmfManager.openBrowser, and type 1 needs the walletUrl and webToken
        // extras. Any other value sets up no content and no web view.
        int type = getIntent().getIntExtra("type", 0);
        if (type == 0) {// 打开红包第三方浏览器
            webView = new JrmfMyWebView(this);
            // Page script reaches this object as js2java_android, so a page can call h5_2_close to
            // go back or close.
            webView.getWebView().addJavascriptInterface(new NativeHtml5(), "js2java_android");
            webView.getWebView().setWebChromeClient(new BasicProductWebChromeClient());
            setContentView(webView);
            loadUrl(getIntent().getStringExtra("url"));
        } else if (type == 1) {// 打开钱包
            LinearLayout container = new LinearLayout(this);
            setContentView(container);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setBackgroundColor(Color.parseColor("#ffffff"));

            LinearLayout toolBarLayout = new LinearLayout(this);
            toolBarLayout.setBackgroundColor(Color.parseColor("#e54141"));
            toolBarLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams toolparams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(48));
            toolBarLayout.setLayoutParams(toolparams);
            container.addView(toolBarLayout);

            backButton = new TextView(this);
            backButton.setText("返回");
            backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(16));
            backButton.setGravity(Gravity.CENTER_VERTICAL);
            backButton.setTextColor(Color.parseColor("#FFFFFF"));
            backButton.setPadding(dpToPx(9), dpToPx(0), dpToPx(9), dpToPx(0));
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            backButton.setLayoutParams(buttonParams);

            titleView = new TextView(this);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(18));
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextColor(Color.parseColor("#FFFFFF"));
            titleView.setPadding(dpToPx(9), dpToPx(0), dpToPx(9), dpToPx(0));
            // Weight 1 gives the title all the width left between the two buttons, which pushes
            // the close button to the right edge.
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1);
            titleView.setLayoutParams(titleParams);

            closeButton = new TextView(this);
            closeButton.setText("关闭");
            closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(16));
            closeButton.setGravity(Gravity.CENTER_VERTICAL);
            closeButton.setTextColor(Color.parseColor("#FFFFFF"));
            closeButton.setPadding(dpToPx(9), dpToPx(0), dpToPx(9), dpToPx(0));
            LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            closeParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            closeButton.setLayoutParams(closeParams);

            toolBarLayout.addView(backButton);
            toolBarLayout.addView(titleView);
            toolBarLayout.addView(closeButton);

            webView = new JrmfMyWebView(this);
            webView.getWebView().addJavascriptInterface(new NativeHtml5(), "js2java_android");
            webView.getWebView().setWebChromeClient(new BasicProductWebChromeClient());

            container.addView(webView);

            backButton.setOnClickListener(this);
            closeButton.setOnClickListener(this);


            String token = getIntent().getStringExtra("webToken");
            // For walletUrl X and token T, the address loaded is X?webToken=T.
            loadUrl(getIntent().getStringExtra("walletUrl") + "?webToken=" + token);
        }

    }


    /**
     * Consumes the back key press so the default finish does not run; handleBack decides instead,
     * as for the toolbar button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Destroys the inner WebView before the activity goes away, so the page stops running.
        webView.getWebView().destroy();
        super.onDestroy();
    }


    /**
     * Copying page titles into the toolbar is the only added behavior; the other overrides just
     * defer to the base class.
     */
    class BasicProductWebChromeClient extends WebChromeClient {

        @Override
        @Deprecated
        public void onConsoleMessage(String message, int lineNumber,
                                     String sourceID) {
            super.onConsoleMessage(message, lineNumber, sourceID);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // This is skipped in the bare layout, which has no toolbar. Empty or null titles leave
            // the previous title showing.
            if (titleView != null) {
                if (title != null && title.length() > 0) {
                    titleView.setText(title);
                }
            }
            super.onReceivedTitle(view, title);
        }
    }

    /**
     * javascript接口
     */
    interface NativeHtml5Interface {
    }

    class NativeHtml5 implements NativeHtml5Interface {

        /**
         * 关闭页面
         */
        @JavascriptInterface
        public void h5_2_close() {
            // Bridge calls arrive off the UI thread, so the back handling is posted to the web
            // view's thread before it touches views or finishes the activity.
            webView.getWebView().post(new Runnable() {
                @Override
                public void run() {
                    handleBack();
                }
            });
        }

    }
}
