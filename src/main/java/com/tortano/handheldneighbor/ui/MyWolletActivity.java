/*
 * Hosts an SDK web view for a wallet page in one of two layouts, chosen by the intent's "type"
 * extra. Type 0 fills the screen with the web view and loads the "url" extra at once. Type 1 adds
 * a header with back, title and close views and requests a web token; the handler appends the
 * token to the "walletUrl" extra and loads the result. The page can ask to close through the
 * js2java_android bridge. The bridge, the back key and the back button all go through
 * goBackOrFinish, which steps back through web history before finishing the activity.
 */
package com.tortano.handheldneighbor.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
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

import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.http.HttpApi;
import com.tortano.handheldneighbor.utils.LogUtils;
import com.tortano.handheldneighbor.utils.ToastUtils;
import com.velnetor.dbo.sdk.JrmfMyWebView;

public class MyWolletActivity extends AppCompatActivity implements View.OnClickListener {

    private JrmfMyWebView webView;
    TextView titleView;
    TextView backButton;
    TextView closeButton;

    /**
     * Adds 0.5 before truncating so the result rounds to the nearest pixel, e.g. 9dp at density
     * 1.5 gives 13.5 + 0.5 = 14.
     */
    private int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
    /**
     * Created with the activity on the main thread, so it runs there. HttpApi.getWebToken reports
     * back through it: on success msg.obj is the token string, and on failure it is the message to
     * toast.
     */
    Handler handler=new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HttpApi.GET_WEBTOKEN_SUCCESSFUL:
                    String webToken = (String) msg.obj;
                    String url =getIntent().getStringExtra("walletUrl")+"?webToken=" + webToken;
                    LogUtils.logForSource(this, "url == " + url);
                    loadUrl(url);
                    break;
                case HttpApi.GET_WEBTOKEN_FAIL:
                    ToastUtils.getInstance(MyWolletActivity.this).showToast((String) msg.obj);
                    break;
            }
        }
    };
    /**
     * Package-private so FetchWebTokenTask can call it; it needs webView, which onCreate creates.
     */
    void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Only onReceivedTitle changes behaviour; the other overrides just defer to WebChromeClient.
     */
    class BasicProductWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        @Deprecated
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            super.onConsoleMessage(message, lineNumber, sourceID);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // titleView exists only in the type 1 layout, and a null or empty title leaves the
            // previous text in place.
            if (titleView != null && title != null && title.length() > 0) {
                titleView.setText(title);
            }
            super.onReceivedTitle(view, title);
        }
    }

    interface NativeHtml5Interface {

    }

    class NativeHtml5 implements NativeHtml5Interface {
        /**
         * Exposed to page script as js2java_android. WebView calls it on a background bridge
         * thread, so the work is posted to the view's UI thread before history is touched or the
         * activity is finished.
         */
        @JavascriptInterface
        public void h5_2_close() {
            webView.getWebView().post(new Runnable() {
                @Override
                public void run() {
                    goBackOrFinish();
                }
            });
        }
    }

    /**
     * 返回或关闭页面
     */
    private void goBackOrFinish() {
        // Steps back within the page history while there is any, and finishes only once nothing is
        // left to go back to.
        if (webView.canGoBack(this)) {
            webView.goBack(this);
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Back steps through history first, while close always finishes at once.
        if (v == backButton) {
            goBackOrFinish();
        } else if (v == closeButton) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so the framework's default back handling does not also
        // finish the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            goBackOrFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Releases the inner WebView before the activity is torn down.
        webView.getWebView().destroy();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView; the support action bar is hidden
        // as well, so only the page or the custom header shows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();

        // A missing extra counts as 0, the full-screen layout.
        int type = getIntent().getIntExtra("type", 0);
        if (type == 0) {
            webView = new JrmfMyWebView(this);
            webView.getWebView().addJavascriptInterface(new NativeHtml5(), "js2java_android");
            webView.getWebView().setWebChromeClient(new BasicProductWebChromeClient());
            setContentView(webView);
            loadUrl(getIntent().getStringExtra("url"));
        } else if (type == 1) {
            LinearLayout basicContent = new LinearLayout(this);
            setContentView(basicContent);
            basicContent.setOrientation(LinearLayout.VERTICAL);
            basicContent.setBackgroundColor(Color.parseColor("#ffffff"));

            LinearLayout header = new LinearLayout(this);
            header.setBackgroundColor(getResources().getColor(R.color.blue_shen));
            header.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(48));
            header.setLayoutParams(headerParams);
            basicContent.addView(header);

            backButton = new TextView(this);
            backButton.setText("返回");
            // Sizes are given in pixels taken from dp, so text scales with screen density but not
            // with the user's font-size setting.
            backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(16));
            backButton.setGravity(Gravity.CENTER_VERTICAL);
            backButton.setTextColor(Color.parseColor("#FFFFFF"));
            backButton.setPadding(dpToPx(9), dpToPx(0), dpToPx(9), dpToPx(0));
            LinearLayout.LayoutParams backButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            backButton.setLayoutParams(backButtonParams);

            titleView = new TextView(this);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(18));
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextColor(Color.parseColor("#FFFFFF"));
            titleView.setPadding(dpToPx(9), dpToPx(0), dpToPx(9), dpToPx(0));
            // Weight 1 lets the title take all the width the two buttons leave free.
            LinearLayout.LayoutParams titleViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            titleView.setLayoutParams(titleViewParams);

            closeButton = new TextView(this);
            closeButton.setText("关闭");
            closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(16));
            closeButton.setGravity(Gravity.CENTER_VERTICAL);
            closeButton.setTextColor(Color.parseColor("#FFFFFF"));
            closeButton.setPadding(dpToPx(9), dpToPx(0), dpToPx(9), dpToPx(0));
            LinearLayout.LayoutParams closeButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Centres the wrap-content close view vertically within the 48dp header.
            closeButtonParams.gravity = Gravity.CENTER;
            closeButton.setLayoutParams(closeButtonParams);

            header.addView(backButton);
            header.addView(titleView);
            header.addView(closeButton);

            webView = new JrmfMyWebView(this);
            webView.getWebView().addJavascriptInterface(new NativeHtml5(), "js2java_android");
            webView.getWebView().setWebChromeClient(new BasicProductWebChromeClient());
            basicContent.addView(webView);

            backButton.setOnClickListener(this);
            closeButton.setOnClickListener(this);

            // No URL is loaded here; the page appears only when the handler receives
            // GET_WEBTOKEN_SUCCESSFUL.
            HttpApi.getWebToken(this,handler);
        }
    }
}
