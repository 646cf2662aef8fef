/*
 * Tests the pay page's web view, the methods it exposes to JavaScript, and the pay result
 * broadcast. Each test opens the page with an order code, a jump flag and a start URL, then calls
 * the bridge methods on the fragment directly. Wallet pay asks for a six-key password in a dialog,
 * posts /wallet/pay, and then either loads the URL returned in msg or toasts the refusal. A WeChat
 * result with errCode 0 loads the success page for the order.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;
import com.elmevik.ws.myapp.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.util.PayRequests;
import backend.BackendServer;
import support.AppTest;

/** P1: the pay page, its JS bridge (wallet pay, WeChat pay) and the WeChat result broadcast. */
public class PayFragmentTest extends AppTest {

    /**
     * open() sets these, and each test then reads the same screen through them.
     */
    PayFragment f;
    FragmentActivity a;

    /**
     * Waits for the start-up currency request and lets a second pass, so the screen opens after
     * the app's start-up work.
     */
    void open(Bundle args) throws Exception {
        waitForRequest("/default/currency");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // a first visit: no cookie stored for any host
        a = openDetail(PayFragment.class, args);
        f = fragment(a, PayFragment.class);
    }

    static Bundle payArgs(String order) {
        Bundle b = new Bundle();
        b.putString("en_id", order);
        b.putBoolean("en_jump", true);
        // The start URL is built from PayRequests.PAY_URL_FORMAT with the order code, the type
        // "order" and the app language.
        b.putString("en_url", String.format(PayRequests.PAY_URL_FORMAT, order, "order", App.language));
        return b;
    }

    @Test
    public void walletPayWithPasswordLoadsTheTradePage() throws Exception {
        waitForRequest("/default/currency");
        login("{\"accountId\":\"u1\",\"accessToken\":\"t1\",\"accountStatus\":\"valid\"}");
        open(payArgs("O1"));
        assertTrue(shadowOf(f.webView).getLastLoadedUrl().startsWith("https://api.payservice.example/pay/pre?tradeNo=O1&type=order&lang="));
        // The fragment itself is bound as the bridge named yyb_android, which is why its pay
        // methods can be called directly here.
        assertSame(f, shadowOf(f.webView).getJavascriptInterface("yyb_android"));

        // answer() serves the whole envelope, so status and msg can be set; status 1 puts the next
        // page's URL in msg.
        answer("/wallet/pay", "{\"status\":1,\"msg\":\"https://api.shop.example/pay/done?orderCode=O1\",\"results\":[]}");
        f.walletpay("O1");
        // Six key presses fill the password, after which the pay request goes out.
        for (String key : new String[]{"1", "2", "3", "4", "5", "6"}) {
            clickInDialog(key);
        }
        BackendServer.Request pay = waitForRequest("/wallet/pay");
        // The body travels as a single param field, with a Token header from the login.
        assertTrue(pay.query, pay.query.startsWith("param="));
        assertTrue(pay.headers.containsKey("Token"));
        waitFor(() -> "https://api.shop.example/pay/done?orderCode=O1".equals(shadowOf(f.webView).getLastLoadedUrl()));
    }

    @Test
    public void walletPayRefusedShowsTheMessage() throws Exception {
        open(payArgs("O2"));
        // Status 0 means refused: msg is toasted and the web view stays on the trade page.
        answer("/wallet/pay", "{\"status\":0,\"msg\":\"wrong password\",\"results\":[]}");
        f.walletpay("O2");
        for (String key : new String[]{"1", "2", "3", "4", "5", "6"}) {
            clickInDialog(key);
        }
        waitForRequest("/wallet/pay");
        waitFor(() -> "wrong password".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(shadowOf(f.webView).getLastLoadedUrl().contains("tradeNo=O2"));
    }

    @Test
    public void wechatUnpaidUntilTheResultBroadcast() throws Exception {
        open(payArgs("O3"));
        // the WeChat stand-in is not there: the page says so and nothing is paid
        f.wechatpay("wxapp", "p", "prepay", "1", "Sign=WXPay", "n", "s");
        // With no WeChat app present, the call shows only tip_wechat_fail.
        assertEquals(a.getString(R.string.tip_wechat_fail), ShadowToast.getTextOfLatestToast());

        // a sent request waits for WXPayEntryActivity's broadcast; success opens the result page
        LocalBroadcastManager.getInstance(a).registerReceiver(f.wechatResultReceiver, new IntentFilter("wechat_pay_result"));
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = 0;
        entry.onResp(resp);
        settle();
        // The success URL carries O3, the en_id the page was opened with.
        assertEquals("https://api.shop.example/pay/wxToSuccess?orderCode=O3", shadowOf(f.webView).getLastLoadedUrl());
    }

    @Test
    public void backAndStateKeepTheirArguments() throws Exception {
        Bundle args = payArgs("O4");
        args.remove("en_url");
        open(args);
        // Two loads leave a previous page, so back has somewhere to go.
        f.loadUrlWithCookie(f.webView, "https://pay.example/a");
        f.loadUrlWithCookie(f.webView, "https://pay.example/b");
        // back landed on the same page again (a redirect): without "en_url" nothing is reloaded
        shadowOf(f.webView).setCanGoBack(true);
        // lastUrl equal to the current URL marks a repeat. Back still reports it handled the
        // press, clears lastUrl and loads nothing new, so b stays the last loaded URL.
        f.lastUrl = f.webView.getUrl();
        assertEquals("https://pay.example/b", f.lastUrl);
        assertTrue(f.onBackPressed());
        assertNull(f.lastUrl);
        assertEquals("https://pay.example/b", shadowOf(f.webView).getLastLoadedUrl());

        Bundle state = new Bundle();
        // The saved state keeps en_jump and en_id for a restore.
        f.onSaveInstanceState(state);
        assertTrue(state.getBoolean("en_jump"));
        assertEquals("O4", state.getString("en_id"));
    }

    @Test
    public void paidJumpThatUsesANumberOpensNoOrderDetails() throws Exception {
        open(payArgs("O5"));
        // This call closes the page, which drops its web view, and starts no order detail screen.
        f.btnJump("paid", 'y');
        waitFor(() -> f.webView == null);
        assertNull(nextStarted(a));
    }
}
