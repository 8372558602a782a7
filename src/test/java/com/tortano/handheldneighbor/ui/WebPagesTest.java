/*
 * Tests the drawer entries that open web pages. The points page is loaded with the user id and
 * session token, and a download is handed on as a view intent. The back button steps back through
 * history and then closes, the close button leaves, and the about screen shows the version. The
 * wallet page is loaded with a 32-character token fetched from the server. When the saved session
 * token is no longer accepted, the app shows the login-again toast and opens the login screen.
 */
package com.tortano.handheldneighbor.ui;

import static com.tortano.handheldneighbor.Host.click;
import static com.tortano.handheldneighbor.Host.toasted;
import static com.tortano.handheldneighbor.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tortano.handheldneighbor.Host;
import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.R;
import com.velnetor.dbo.sdk.JrmfMyWebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @Rule
    public final Host.Backend backend = new Host.Backend();

    @Test
    public void drawerPagesOpenInTheWebScreenWithItsDownloadsBackAndClose() throws Exception {
        MainActivity main = Host.logIn("13800000001");
        click(main.findViewById(R.id.ll_integral));
        WebActivity integral = (WebActivity) Host.next();
        ShadowWebView web = shadowOf((WebView) integral.findViewById(R.id.wv_web));
        // The URL is the integral_url resource with "userid=1001&token=" and the current user's
        // token appended.
        assertEquals(main.getString(R.string.integral_url) + "userid=1001&token=" + MyApplication.currentUser.bizobj.token,
                web.getLastLoadedUrl());

        // A download started by the page is not fetched in the view. It becomes an ACTION_VIEW
        // intent on the same URL.
        web.getDownloadListener().onDownloadStart("http://127.0.0.1:18765/web/bill.pdf", "", "", "application/pdf", 10);
        Intent download = shadowOf(integral).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://127.0.0.1:18765/web/bill.pdf", download.getDataString());

        web.pushEntryToHistory("http://127.0.0.1:18765/web/integral");
        web.pushEntryToHistory("http://127.0.0.1:18765/web/integral/rules");
        // With two history entries the first back steps back once and the screen stays. After that
        // only one entry is left, so the next back finishes the screen.
        click(integral.findViewById(R.id.bt_web_back));
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(integral.isFinishing());
        click(integral.findViewById(R.id.bt_web_back));
        assertTrue(integral.isFinishing());

        click(main.findViewById(R.id.ll_pay_record));
        WebActivity payRecord = (WebActivity) Host.next();
        // The payment record page loads the pay_record resource as is, with nothing appended.
        assertEquals(main.getString(R.string.pay_record),
                shadowOf((WebView) payRecord.findViewById(R.id.wv_web)).getLastLoadedUrl());
        click(payRecord.findViewById(R.id.bt_web_close));
        assertTrue(payRecord.isFinishing());

        click(main.findViewById(R.id.ll_about_us));
        AboutUsActivity about = (AboutUsActivity) Host.next();
        // The about screen shows the app_verson string after a fixed prefix and a space.
        assertEquals("版本 " + main.getString(R.string.app_verson), Host.text(about, R.id.tv_about_version));
    }

    @Test
    public void walletLoadsItsPageWithTheServersTokenAndAStaleSessionLogsOut() throws Exception {
        MainActivity main = Host.logIn("13800000001");
        click(main.findViewById(R.id.ll_my_wallet));
        MyWolletActivity wallet = (MyWolletActivity) Host.next();
        // The wallet's content root is a view group whose second child is the SDK web view
        // wrapper.
        ViewGroup page = (ViewGroup) ((ViewGroup) wallet.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView web = shadowOf(((JrmfMyWebView) page.getChildAt(1)).getWebView());
        // The URL appears only once the token has come back, so the test waits for it.
        waitUntil(() -> web.getLastLoadedUrl() != null);
        // \Q and \E quote the base URL so its dots and question mark are literal. The token must
        // be exactly 32 word characters.
        assertTrue(web.getLastLoadedUrl().matches("\\Q" + main.getString(R.string.red_wollet_url) + "?webToken=\\E\\w{32}"));

        web.pushEntryToHistory("http://127.0.0.1:18765/web/red_wallet");
        web.pushEntryToHistory("http://127.0.0.1:18765/web/red_wallet/bill");
        // The back key, like the back button on the points page, steps back through history while
        // any is left.
        wallet.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(wallet.isFinishing());
        click(wallet.closeButton);
        assertTrue(wallet.isFinishing());

        // Overwriting the live token makes the next wallet opening fail. The expected result is
        // the login_again toast and a start of LoginActivity.
        MyApplication.currentUser.bizobj.token = "stale";
        click(main.findViewById(R.id.ll_my_wallet));
        // The wallet screen started by this click is taken off the queue, so the following
        // Host.next gets the login screen.
        Host.next();
        waitUntil(() -> toasted(main.getString(R.string.login_again)));
        assertEquals(LoginActivity.class.getName(), Host.next().getClass().getName());
    }
}
