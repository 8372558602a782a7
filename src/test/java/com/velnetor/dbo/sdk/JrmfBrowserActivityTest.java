/*
 * Tests the red packet SDK's browser screen and token request. In plain mode a URL is loaded, the
 * back key steps through history, other keys are not consumed, and the page's close bridge
 * finishes the screen. In wallet mode (type 1) the wallet URL is loaded with a webToken query, and
 * its back and close buttons work. The token request gives a 32-character token to a known partner
 * and code "0001" with a message to an unknown one.
 */
package com.velnetor.dbo.sdk;

import static com.tortano.handheldneighbor.Host.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.tortano.handheldneighbor.Host;
import com.velnetor.dbo.sdk.resp.TokenResp;
import com.velnetor.dbo.sdk.util.SdkRequestApi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class JrmfBrowserActivityTest {

    @Rule
    public final Host.Backend backend = new Host.Backend();

    @Test
    public void openBrowserLoadsTheUrlAndBackOrTheJsCloseLeaveFromADetailPage() throws Exception {
        JrmfManager.openBrowser(RuntimeEnvironment.getApplication(), "http://127.0.0.1:18765/web/offers");
        JrmfBrowserActivity browser = (JrmfBrowserActivity) Host.next();
        // In plain mode the web view wrapper is the content root itself, while in wallet mode it
        // is the second child of a page group.
        JrmfMyWebView view = (JrmfMyWebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView web = shadowOf(view.getWebView());
        assertEquals("http://127.0.0.1:18765/web/offers", web.getLastLoadedUrl());

        web.pushEntryToHistory("http://127.0.0.1:18765/web/offers");
        web.pushEntryToHistory("http://127.0.0.1:18765/web/offers/2");
        // With two history entries the back key calls goBack once and keeps the screen open.
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(browser.isFinishing());
        // Other keys, such as volume, are left to the system.
        assertFalse(browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        // A detail page is never left backwards: the close bridge leaves the browser.
        web.pushEntryToHistory("http://127.0.0.1:18765/web/grabBriberyMoneyDetail.shtml");
        ((JrmfBrowserActivity.NativeHtml5) web.getJavascriptInterface("js2java_android")).h5_2_close();
        // The close takes effect only after the main looper runs what the bridge posted.
        shadowOf(Looper.getMainLooper()).idle();
        // The goBack count is still 1, so the close left the screen without stepping back.
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(browser.isFinishing());
    }

    @Test
    public void walletLoadsWithItsTokenAndItsButtonsGoBackAndClose() throws Exception {
        // Type 1 selects wallet mode. For example, walletUrl ".../red_wallet" and webToken "t1"
        // load ".../red_wallet?webToken=t1".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JrmfBrowserActivity.class)
                .putExtra("type", 1).putExtra("walletUrl", "http://127.0.0.1:18765/web/red_wallet").putExtra("webToken", "t1");
        JrmfBrowserActivity wallet = (JrmfBrowserActivity) Host.start(intent);
        ViewGroup page = (ViewGroup) ((ViewGroup) wallet.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView web = shadowOf(((JrmfMyWebView) page.getChildAt(1)).getWebView());
        assertEquals("http://127.0.0.1:18765/web/red_wallet?webToken=t1", web.getLastLoadedUrl());

        web.pushEntryToHistory("http://127.0.0.1:18765/web/red_wallet");
        web.pushEntryToHistory("http://127.0.0.1:18765/web/red_wallet/bill");
        // Here the back button, not the back key, steps back once while history remains.
        click(wallet.backButton);
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(wallet.isFinishing());
        click(wallet.closeButton);
        assertTrue(wallet.isFinishing());
    }

    @Test
    public void theRedPacketServerGivesAKnownPartnerATokenAndAnUnknownOneItsMessage() throws Exception {
        // The request runs straight through on the calling thread. "0000" marks success, and
        // "0001" with a message marks a refused partner id.
        TokenResp token = SdkRequestApi.fetchWebToken("neighbor-wallet", "1001", "Neighbor One", "");
        assertEquals("0000", token.respStat);
        assertTrue(token.webToken.matches("\\w{32}"));
        TokenResp refused = SdkRequestApi.fetchWebToken("someone", "1001", "Neighbor One", "");
        assertEquals("0001", refused.respStat);
        assertEquals("Unknown partner", refused.respMsg);
    }
}
