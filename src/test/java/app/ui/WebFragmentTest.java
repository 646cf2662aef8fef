/*
 * Checks the web screen: the URL it loads from its arguments, the JavaScript bridge object it
 * exposes, the screens the bridge calls open, the share request from the toolbar, and that pages
 * of another host cannot use the bridge. Bridge methods are called directly on the fragment, as
 * the page's script would call them, and their effect is read from the next started intent.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.elmevik.ws.myapp.R;

import org.junit.Test;

import support.AppTest;

public class WebFragmentTest extends AppTest {

    static final String ACCOUNT = "{\"accountId\":\"77\",\"username\":\"13800138000\",\"accountStatus\":\"valid\",\"accessToken\":\"t1\"}";

    /** A device has been up a while: the first load is not taken for a repeat. */
    @org.junit.Before
    public void uptime() {
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void pageLoadsItsUrlAndTheBridgeOpensScreens() throws Exception {
        // en_url has no scheme, and en_number is the banner id that sharing sends.
        Bundle b = new Bundle();
        b.putString("en_url", "pages.example/promo");
        b.putString("en_title", "Promo");
        b.putBoolean("en_select", true);
        b.putString("en_number", "5");
        FragmentActivity a = openDetail(WebFragment.class, b);
        WebFragment f = fragment(a, WebFragment.class);
        assertEquals("http://pages.example/promo", shadowOf(f.webView).getLastLoadedUrl());
        // The bridge is registered under "yyb_android", and the object behind it is the fragment
        // itself.
        assertTrue(shadowOf(f.webView).getJavascriptInterface("yyb_android") == f);

        f.btnJump("package_detail", "p1", "101");
        // Idling the main looper lets any work that btnJump posts there run before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = nextStarted(a);
        assertEquals(PackageDetailFragment2.class.getName(), next.getStringExtra("fragment_dst"));
        assertEquals("p1", next.getStringExtra("en_id"));
        assertEquals("101", next.getStringExtra("en_country_id"));

        // "package_list" with an empty id opens the country's package list instead of one package.
        f.btnJump("package_list", "", "102");
        shadowOf(Looper.getMainLooper()).idle();
        next = nextStarted(a);
        assertEquals(PackageDetailFragment3.class.getName(), next.getStringExtra("fragment_dst"));
        assertEquals("102", next.getStringExtra("en_country_id"));

        f.toPay("T100");
        next = nextStarted(a);
        assertEquals(PayFragment.class.getName(), next.getStringExtra("fragment_dst"));
        // The pay screen gets a URL that carries the trade number.
        assertTrue(next.getStringExtra("en_url"), next.getStringExtra("en_url").contains("tradeNo=T100"));

        answerOk("/banner/share/info", "[{\"title\":\"Share me\",\"url\":\"http://pages.example/promo\"}]");
        a.findViewById(R.id.toolbar_menu).performClick();
        // The banner id in the query comes from en_number ("5").
        assertEquals("bannerId=5", waitForRequest("/banner/share/info").query);
    }

    /** A page of another host, reached by a link, gets no answer from the bridge; the opened host's pages do again. */
    @Test
    public void pageOfAnotherHostCannotUseTheBridge() throws Exception {
        Bundle b = new Bundle();
        b.putString("en_url", "pages.example/promo");
        FragmentActivity a = openDetail(WebFragment.class, b);
        WebFragment f = fragment(a, WebFragment.class);

        // Calling the client's onPageStarted directly acts as navigation to a page of another
        // host.
        f.webViewClient.onPageStarted(f.webView, "https://other.example/page", null);
        f.toPay("T100");
        f.toWalletRecharge();
        // Neither bridge call starts a screen while that page is shown.
        assertNull(nextStarted(a));

        // Coming back to the opened host lets the bridge work again.
        f.webViewClient.onPageStarted(f.webView, "http://pages.example/next", null);
        f.toPay("T100");
        assertEquals(PayFragment.class.getName(), nextStarted(a).getStringExtra("fragment_dst"));
    }
}
