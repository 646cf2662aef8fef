/*
 * Robolectric tests for the gift card screen in its two modes. Without extras, the fragment lists
 * the user's cards from /giftCard/list, and each row can open its usage log in a
 * GiftCardUseDialog. With en_select, value_type 4 and an order JSON, it loads /giftCard/order/list
 * and lets the user pick cards until the order is covered, then returns the split as JSON when
 * Back is pressed. card builds the JSON for one card, open advances the clock before opening the
 * screen, and row builds a row view straight from the adapter.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elmevik.ws.myapp.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import app.dialog.GiftCardUseDialog;
import support.AppTest;

/** P6: the gift card list (Mine) and picking cards for an order (OrderCreateFragment, request 4). */
public class GiftCardFragmentTest extends AppTest {

    /**
     * Builds one card's JSON from its id, balance and canUse; a card with canUse 0 is placed after
     * a separator line in the order list.
     */
    static String card(String id, String balance, int canUse) {
        return "{\"id\":\"" + id + "\",\"giftName\":\"Card " + id + "\",\"canUse\":" + canUse + ",\"currency\":\"$\",\"balance\":\"" + balance
                + "\",\"totalAmount\":\"50\",\"giftNumber\":\"N" + id + "\",\"expireTime\":1800000000000}";
    }

    /**
     * Moves the Robolectric clock one second forward, then opens GiftCardFragment in the generic
     * host with the given extras, or with null for the plain list.
     */
    FragmentActivity open(Bundle extras) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        return openDetail(GiftCardFragment.class, extras);
    }

    /**
     * Builds the row view from the adapter with no recycled view, so it reflects the adapter's
     * state after each click.
     */
    View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void listedCardOpensItsUsageLog() throws Exception {
        answerOk("/giftCard/list", "[{\"giftCards\":[" + card("7", "30", 1) + "]}]");
        answerOk("/giftCard/use/log", "[{\"orderCode\":\"OC9\",\"balance\":\"$30\",\"useTime\":1700000000000,\"usedAmount\":\"-$20\"}]");
        FragmentActivity a = open(null);
        GiftCardFragment f = fragment(a, GiftCardFragment.class);
        waitFor(() -> f.adapter.getCount() == 1);
        View row = row(f.listView, 0);
        assertEquals("Card 7", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        View history = row.findViewById(R.id.iv_history);
        assertEquals(View.VISIBLE, history.getVisibility());

        history.performClick();
        // The usage log is requested by the card's id, 7.
        assertEquals("giftId=7", waitForRequest("/giftCard/use/log").query);
        waitFor(() -> f.useLogDialog.records.size() == 1);
        GiftCardUseDialog dialog = f.useLogDialog;
        // The dialog is attached as a fragment and holds the single record, OC9.
        assertTrue(dialog.isAdded());
        assertEquals("OC9", dialog.records.get(0).getOrderCode());

        // The buy button opens BuyGiftCardFragment in the host.
        a.findViewById(R.id.tv_buy).performClick();
        assertEquals(BuyGiftCardFragment.class.getName(), nextStarted(a).getStringExtra("fragment_dst"));
    }

    @Test
    public void usageLogClosesWhenTheScreenIsRecreated() throws Exception {
        answerOk("/giftCard/list", "[{\"giftCards\":[" + card("7", "30", 1) + "]}]");
        answerOk("/giftCard/use/log", "[]");
        GiftCardFragment f = fragment(open(null), GiftCardFragment.class);
        waitFor(() -> f.adapter.getCount() == 1);
        row(f.listView, 0).findViewById(R.id.iv_history).performClick();
        waitForRequest("/giftCard/use/log");
        settle();
        assertTrue(f.useLogDialog.isAdded());
        // The recreated activity's fragment manager holds nothing under the GiftCardUseDialog tag,
        // so the usage log does not come back after recreation.
        assertNull(recreate().getSupportFragmentManager().findFragmentByTag(GiftCardUseDialog.class.getName()));
    }

    @Test
    public void cardsPickedForAnOrderCoverItAndReturn() throws Exception {
        // Cards a (20), b (50) and c (5) can be used and d (9) cannot; four cards plus one
        // separator row give the five adapter entries waited for below.
        answerOk("/giftCard/order/list", "[{\"giftCards\":[" + card("a", "20", 1) + "," + card("b", "50", 1) + "," + card("c", "5", 1)
                + "," + card("d", "9", 0) + "]}]");
        Bundle b = new Bundle();
        b.putBoolean("en_select", true);
        b.putInt("value_type", 4);
        // The order costs 30 with 30 still to pay; its countryId, packageId and phoneId reappear
        // in the list query.
        b.putString("en_data_text", "{\"orderPrice\":30,\"leftPrice\":30,\"currency\":\"$\",\"countryId\":\"5\",\"packageId\":\"9\",\"phoneId\":\"3\"}");
        FragmentActivity a = open(b);
        GiftCardFragment f = fragment(a, GiftCardFragment.class);
        waitFor(() -> f.adapter.getCount() == 5);
        String query = backend.requests("/giftCard/order/list").get(0).query;
        // Order fields the JSON lacks are sent empty and the coupon as 0, in a fixed parameter
        // order.
        assertTrue(query, query.startsWith("countryId=5&packageId=9&phoneId=3&addressId=&siteId=&couponId=0&tradeType=order&currencyId="));
        assertEquals("$30.00", f.needPayText.getText().toString());
        assertEquals(1, f.adapter.getItemViewType(3)); // the line before the disabled card

        // Picking a (balance 20) leaves 30 - 20 = 10 to pay; its row shows a check mark and the
        // deducted amount -$20.00.
        f.listView.performItemClick(null, 0, 0);
        assertEquals("$10.00", f.needPayText.getText().toString());
        View picked = row(f.listView, 0);
        assertEquals(View.VISIBLE, picked.findViewById(R.id.iv_check).getVisibility());
        assertEquals("-$20.00", ((TextView) picked.findViewById(R.id.tv_limit)).getText().toString());
        // Picking b takes only the remaining 10 of its 50, so nothing is left to pay.
        f.listView.performItemClick(null, 1, 1);
        assertEquals("$0.00", f.needPayText.getText().toString());

        // A covered order takes no more cards.
        f.listView.performItemClick(null, 2, 2);
        settle();
        // Picking c is refused: a dialog shows gc_select_full with the $0.00 still due, and c's
        // deductible amount stays 0.
        String full = RuntimeEnvironment.getApplication().getString(R.string.gc_select_full, "$0.00");
        assertTrue(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), full) != null);
        assertEquals(0, f.selectedOrder.getDeductiblePrice(f.adapter.getItem(2)), 0.001);

        // Back returns the selection: a is used up in full (20.0 under exhaustList) and b only in
        // part (10.0 under partList), with value_type 4 echoed back.
        a.onBackPressed();
        settle();
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(4, result.getIntExtra("value_type", 0));
        String json = result.getStringExtra("en_json");
        assertTrue(json, json.contains("\"exhaustList\":{\"a\":20.0}") && json.contains("\"partList\":{\"b\":10.0}"));
    }
}
