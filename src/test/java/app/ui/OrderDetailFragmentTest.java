/*
 * Drives the order detail screen against a scripted backend: each test serves an order for the
 * detail endpoint, opens the screen with an orderCode argument, and waits until the loaded order
 * is set before checking texts, the status button, the toolbar menu and the started intents. The
 * countdown tests move the main looper on one second at a time. Before any step that changes the
 * order, they re-answer the detail endpoint with the new status, so the reload that follows shows
 * that status.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.elmevik.ws.myapp.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import support.AppTest;

/** O10: the order detail screen as OrderListFragment2 opens it (orderCode). */
public class OrderDetailFragmentTest extends AppTest {

    /**
     * Both paths serve to script answers and to read back the requests the screen sent.
     */
    static final String DETAIL = "/account/orders/detail/v2.4";
    static final String CANCEL = "/account/orders/cancel";

    /**
     * The extra fragment is spliced right after paymentFee, so it must start with a comma or be
     * empty; for example ",\"delaySecs\":125" adds the countdown. The goods always hold package g1
     * (count 2, price 12.5, country c1 named Japan) and one gift card g2.
     */
    static String order(String status, String extra) {
        return "[{\"orderCode\":\"OC1\",\"orderTime\":1700000000000,\"orderStatus\":\"" + status + "\",\"orderStatusName\":\"S\","
                + "\"currency\":\"$\",\"paymentFee\":12.5" + extra + ","
                + "\"goods\":[{\"goodsId\":\"g1\",\"goodsName\":\"Pkg A\",\"goodsType\":\"package\",\"count\":2,\"price\":12.5,\"countryId\":\"c1\",\"countryName\":\"Japan\"},"
                + "{\"goodsId\":\"g2\",\"goodsName\":\"Gift\",\"goodsType\":\"gift_card\",\"count\":1,\"price\":50}]}]";
    }

    /**
     * Strings come from the test application's resources, so the assertions follow the app's own
     * wording.
     */
    String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    OrderDetailFragment open(String status, String extra) throws Exception {
        // The answer is scripted before the screen opens, so the screen's first detail request
        // already finds it.
        answerOk(DETAIL, order(status, extra));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Bundle b = new Bundle();
        b.putString("orderCode", "OC1");
        FragmentActivity a = openDetail(OrderDetailFragment.class, b);
        OrderDetailFragment f = fragment(a, OrderDetailFragment.class);
        // Returns only once the screen has parsed the order, so callers can read its views at
        // once.
        waitFor(() -> f.order != null);
        return f;
    }

    /**
     * Runs whatever the main looper has due in each second separately, then settles any remaining
     * work.
     */
    void tick(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        settle();
    }

    @Test
    public void unpaidOrderShowsCountdownAndOpensPayPage() throws Exception {
        // delaySecs 125 reads as 02:05 (2 × 60 + 5), and one tick later it reads 02:04.
        OrderDetailFragment f = open("def", ",\"delaySecs\":125");
        // The query is "orderCode=OC1"; removing the key leaves the code passed in the Bundle.
        assertEquals("OC1", backend.requests(DETAIL).get(0).query.replace("orderCode=", ""));
        assertTrue(f.tvOrderStatusDetail.getText().toString().contains("02:05"));
        // The total comes from paymentFee 12.5 and the package row from goods g1's price, both
        // shown to two decimals with the currency "$".
        assertEquals("$12.50", f.tvTotal.getText().toString());
        assertEquals("$12.50", f.tvPkg.getText().toString());
        assertEquals("Pkg A", f.tvPkgName.getText().toString());
        assertEquals("Japan", f.tvPkgDestination.getText().toString());
        tick(1);
        assertTrue(f.tvOrderStatusDetail.getText().toString().contains("02:04"));

        assertEquals(text(R.string.btn_status_def), f.btnOrder.getText().toString());
        // Paying starts the host with PayFragment as fragment_dst and the order code as en_id.
        f.btnOrder.performClick();
        Intent pay = nextStarted(f.getActivity());
        assertEquals(PayFragment.class.getName(), pay.getStringExtra("fragment_dst"));
        assertEquals("OC1", pay.getStringExtra("en_id"));
    }

    @Test
    public void countdownCancelsOnceAtZero() throws Exception {
        OrderDetailFragment f = open("def", ",\"delaySecs\":2");
        // The cancel answer is scripted ahead, so the zero-time cancel finds it whenever it fires.
        answerOk(CANCEL, "[]");
        tick(1);
        // With 2 seconds set and one passed, zero is not yet reached, so nothing is cancelled.
        assertTrue(backend.requests(CANCEL).isEmpty());
        // The detail answer switches to canceled before zero, so the reload after the automatic
        // cancel shows the new status.
        answerOk(DETAIL, order("canceled", ""));
        tick(3);
        waitFor(() -> "canceled".equals(f.order.getOrderStatus()));
        // Two more seconds after the status change must add no second cancel; the count stays at
        // one.
        tick(2);
        assertEquals(1, backend.requests(CANCEL).size());
        assertEquals("orderCode=OC1", backend.requests(CANCEL).get(0).query);
    }

    @Test
    public void manualCancelSendsOneCancelAndStopsCountdown() throws Exception {
        // A 100-second countdown cannot reach zero during this test, so any cancel comes from the
        // menu.
        OrderDetailFragment f = open("def", ",\"delaySecs\":100");
        answerOk(CANCEL, "[]");
        // The toolbar button opens a popup whose tv_cancel entry reads as the cancel label for an
        // unpaid order.
        f.toolbarMenu.performClick();
        View entry = f.popup.getContentView().findViewById(R.id.tv_cancel);
        assertEquals(text(R.string.btn_status_cancel), ((android.widget.TextView) entry).getText().toString());
        answerOk(DETAIL, order("canceled", ""));
        entry.performClick();
        // The cancel goes out only after the dialog is confirmed.
        clickInDialog(text(R.string.ok));
        waitFor(() -> "canceled".equals(f.order.getOrderStatus()));
        // Three more seconds pass after the manual cancel; one request in total shows the
        // countdown sent none of its own.
        tick(3);
        assertEquals(1, backend.requests(CANCEL).size());
        assertEquals(text(R.string.btn_buy_again), f.btnOrder.getText().toString());
    }

    @Test
    public void statusGivesButtonAndMenu() throws Exception {
        // Awaiting identity check: the button is enabled only for an unchecked order.
        OrderDetailFragment f = open("unconfirmed", ",\"authStatus\":0,\"refundFlag\":1");
        // authStatus 0 with refundFlag 1 gives a disabled button and a visible menu whose entry is
        // the refund label.
        assertEquals(text(R.string.btn_status_unconfirmed), f.btnOrder.getText().toString());
        assertFalse(f.btnOrder.isEnabled());
        assertEquals(View.VISIBLE, f.toolbarMenu.getVisibility());
        assertEquals(R.string.btn_status_refund, f.menuRes);

        // Each open starts a fresh screen; authStatus -1 enables the button, and refundFlag 0
        // removes the menu with GONE.
        f = open("unconfirmed", ",\"authStatus\":-1,\"refundFlag\":0");
        assertTrue(f.btnOrder.isEnabled());
        assertEquals(View.GONE, f.toolbarMenu.getVisibility());
        f.btnOrder.performClick();
        Intent auth = nextStarted(f.getActivity());
        assertEquals(AuthExpandFragment.class.getName(), auth.getStringExtra("fragment_dst"));
        assertEquals("OC1", auth.getStringExtra("orderCode"));

        // Refund waiting for the goods: the button opens the return shipment screen.
        f = open("refund", ",\"salesStatus\":\"returngoods\"");
        assertEquals(text(R.string.btn_status_refund_good), f.btnOrder.getText().toString());
        // Here the menu is hidden with INVISIBLE, not GONE as in the unrefundable case above.
        assertEquals(View.INVISIBLE, f.toolbarMenu.getVisibility());
        f.btnOrder.performClick();
        Intent ret = nextStarted(f.getActivity());
        assertEquals(ReturnGoodsFragment.class.getName(), ret.getStringExtra("fragment_dst"));
        assertEquals("OC1", ret.getStringExtra("orderCode"));
    }

    @Test
    public void receiptIsConfirmedAndReloaded() throws Exception {
        OrderDetailFragment f = open("shipped", "");
        assertEquals(text(R.string.btn_status_deliver), f.btnOrder.getText().toString());
        // Both answers are scripted before the click, so the reload after the confirmation shows
        // the completed order.
        answerOk("/account/orders/confirm/goods", "[]");
        answerOk(DETAIL, order("complete", ""));
        f.btnOrder.performClick();
        clickInDialog(text(R.string.ok));
        assertEquals("orderCode=OC1", waitForRequest("/account/orders/confirm/goods").query);
        waitFor(() -> "complete".equals(f.order.getOrderStatus()));
        assertEquals(text(R.string.btn_buy_again), f.btnOrder.getText().toString());
    }

    @Test
    public void refundMenuBuyAgainAndGiftCards() throws Exception {
        // For a completed order with refundFlag 1, the same tv_cancel entry opens the refund
        // screen.
        OrderDetailFragment f = open("complete", ",\"refundFlag\":1");
        f.toolbarMenu.performClick();
        f.popup.getContentView().findViewById(R.id.tv_cancel).performClick();
        Intent refund = nextStarted(f.getActivity());
        assertEquals(RefundFragment.class.getName(), refund.getStringExtra("fragment_dst"));
        assertEquals("OC1", refund.getStringExtra("orderCode"));
        // The refund screen gets the currency in en_id and the goods as JSON in en_json, including
        // package g1.
        assertEquals("$", refund.getStringExtra("en_id"));
        assertTrue(refund.getStringExtra("en_json").contains("\"goodsId\":\"g1\""));

        // Buy again takes the first goods entry: package g1 with its country c1.
        f.btnOrder.performClick();
        Intent again = nextStarted(f.getActivity());
        assertEquals(OrderCreateFragment.class.getName(), again.getStringExtra("fragment_dst"));
        assertEquals("g1", again.getStringExtra("en_id"));
        assertEquals("c1", again.getStringExtra("en_country_id"));

        // The order's gift card row opens the screen of the order's cards.
        f.layoutGift.performClick();
        // Pending work is settled before the started intent is read.
        settle();
        Intent cards = nextStarted(f.getActivity());
        assertEquals(GiftCardInfoFragment.class.getName(), cards.getStringExtra("fragment_dst"));
        assertEquals("OC1", cards.getStringExtra("en_id"));
    }
}
