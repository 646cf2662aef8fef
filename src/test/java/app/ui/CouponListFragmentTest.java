/*
 * Exercises the coupon list in two modes and the invalid coupon screen it links to. With order
 * arguments it picks a coupon for an order; with no arguments it shows the user's own coupons.
 * Backend answers are stubbed per path. open() waits until the list has real rows past its headers
 * and footers, and click() turns adapter indices into list positions. In order mode the choice
 * goes back to the caller as an activity result carrying the coupon as JSON.
 */
package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import app.model.Coupon2;
import support.AppTest;

/** O6: coupons: pick one for an order (only usable ones), drop the chosen one, use one, the invalid list. */
public class CouponListFragmentTest extends AppTest {

    /**
     * One wrapper object holding three coupons and the rules text. Ids 1 and 2 can be used and id
     * 3 cannot; the types differ, so both an amount coupon and a text coupon are shown.
     */
    static final String COUPONS = "[{\"coupons\":[{\"id\":1,\"couponName\":\"Two off\",\"canUse\":1,\"couponType\":1,\"couponAmount\":2.0},"
            + "{\"id\":2,\"couponName\":\"Free card\",\"canUse\":1,\"couponType\":2,\"couponAmountText\":\"Free SIM\"},"
            + "{\"id\":3,\"couponName\":\"Too small\",\"canUse\":0,\"couponType\":1,\"couponAmount\":9.0}],"
            + "\"ruleTitle\":\"Rules\",\"ruleContent\":\"One per order\"}]";

    private ListView open(Bundle args) throws Exception {
        SignIn.upAWhile();
        FragmentActivity a = openDetail(CouponListFragment.class, args);
        ListView list = (ListView) a.findViewById(android.R.id.list);
        // Waits until the adapter has more rows than its header and footer views, so the coupon
        // rows from the backend are in.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        settle();
        return list;
    }

    /**
     * chosen is the id of the coupon already on the order; the tests pass -1 when none is set and
     * 1 to mark the first coupon.
     */
    private Bundle orderArgs(long chosen) {
        // as OrderCreateFragment.openCouponPicker sends them for a card sent by mail
        Bundle b = new Bundle();
        b.putInt("value_type", 3);
        b.putString("fragment_src", OrderCreateFragment.class.getCanonicalName());
        b.putString("en_country_id", "c1");
        b.putString("en_data_text", "p1");
        b.putString("en_number", "0");
        b.putString("en_address", "12");
        b.putLong("en_id", chosen);
        b.putBoolean("en_select", true);
        return b;
    }

    private void click(ListView list, int adapterIndex) {
        // Adapter index 0 is list position getHeaderViewsCount(); the same position is also passed
        // as the row id.
        int pos = adapterIndex + list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        settle();
    }

    @Test
    public void orderPicksAUsableCoupon() throws Exception {
        answerOk("/coupon/order/list", COUPONS);
        ListView list = open(orderArgs(-1));
        FragmentActivity a = (FragmentActivity) list.getContext();
        // The request query is built from the order arguments in this order; siteId is empty
        // because the arguments carry none.
        assertEquals("countryId=c1&packageId=p1&phoneId=0&addressId=12&siteId=",
                backend.requests("/coupon/order/list").get(0).query);
        // usable, usable, separator line, unusable
        assertEquals(4, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

        // Index 3 is the unusable coupon and index 2 the separator line; neither tap ends the
        // picker.
        click(list, 3);
        click(list, 2);
        assertFalse(a.isFinishing());

        // Index 1 is the free card coupon, id 2. The tap finishes with RESULT_OK, echoes
        // value_type 3 and sends the coupon as JSON in en_json.
        click(list, 1);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(3, result.getIntExtra("value_type", 0));
        Coupon2 picked = App.requireInstance().getGson().fromJson(result.getStringExtra("en_json"), Coupon2.class);
        assertEquals(2, picked.getId());
    }

    @Test
    public void tappingTheChosenCouponDropsIt() throws Exception {
        answerOk("/coupon/order/list", COUPONS);
        ListView list = open(orderArgs(1));
        FragmentActivity a = (FragmentActivity) list.getContext();
        View chosen = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        // Coupon id 1 was passed as chosen, so its row shows the check mark.
        assertEquals(View.VISIBLE, chosen.findViewById(R.id.iv_check).getVisibility());
        click(list, 0);
        assertFalse(a.isFinishing());
        // Tapping the chosen coupon dropped it without closing; leaving with back then returns
        // RESULT_OK with an empty en_json.
        a.onBackPressed();
        settle();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("", shadowOf(a).getResultIntent().getStringExtra("en_json"));
    }

    @Test
    public void myCouponsUseOneAndShowTheInvalidOnes() throws Exception {
        answerOk("/coupon/list", COUPONS);
        answerOk("/coupon/use/v2", "[{\"linkType\":\"PACKAGE\",\"countryId\":\"c9\",\"countryName\":\"Kenya\",\"countryType\":2}]");
        // With no arguments the screen opens the user's own coupons, loaded from /coupon/list
        // instead of the order list.
        ListView list = open(null);
        FragmentActivity a = (FragmentActivity) list.getContext();
        View first = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("Two off", ((TextView) first.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.tv_use).getVisibility());
        // Here the third row after the headers is already the unusable coupon, because this list
        // has no separator line. That row shows no use button.
        View unusable = list.getAdapter().getView(list.getHeaderViewsCount() + 2, null, list);
        assertEquals(View.GONE, unusable.findViewById(R.id.tv_use).getVisibility());

        first.findViewById(R.id.tv_use).performClick();
        // Using coupon 1 sends its id first in the query; the answer links to the package list of
        // country c9.
        assertTrue(waitForRequest("/coupon/use/v2").query.startsWith("couponId=1&currencyId="));
        Intent packages = null;
        // The package screen starts only after the backend answer is handled, so the loop settles
        // and checks for a started intent up to 50 times.
        for (int i = 0; i < 50 && packages == null; i++) {
            settle();
            packages = nextStarted(a);
        }
        assertEquals(PackageDetailFragment3.class.getName(), packages.getStringExtra("fragment_dst"));
        assertEquals("c9", packages.getStringExtra("en_country_id"));
        // en_jump is read with a default of true, so this assertion proves it was set to false.
        assertFalse(packages.getBooleanExtra("en_jump", true));

        a.findViewById(R.id.btn_show_invalid).performClick();
        Intent invalid = nextStarted(a);
        assertEquals(InvalidCouponFragment.class.getName(), invalid.getStringExtra("fragment_dst"));

        answerOk("/coupon/invalid/list", "[{\"coupons\":[{\"id\":7,\"couponName\":\"Expired\",\"couponType\":1,\"couponAmount\":1.0}]}]");
        // The invalid screen is then opened on its own, with its stubbed list of one expired
        // coupon.
        FragmentActivity b = openDetail(InvalidCouponFragment.class, null);
        InvalidCouponFragment f = fragment(b, InvalidCouponFragment.class);
        waitFor(() -> f.couponAdapter.getCount() == 1);
        assertEquals("Expired", f.couponAdapter.getItem(0).getName());
    }

    @Test
    public void orderWithNoCouponsOpensEmpty() throws Exception {
        // An empty top-level array: no wrapper object, and so no coupons.
        answerOk("/coupon/order/list", "[]");
        SignIn.upAWhile();
        FragmentActivity a = openDetail(CouponListFragment.class, orderArgs(-1));
        // Only the request is awaited here, since open() would wait for rows that never come.
        waitForRequest("/coupon/order/list");
        settle();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        assertFalse(a.isFinishing());
        assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // the answer is handled, not failed in its callback (JsonCallback.onError logs that)
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("App")) {
            assertFalse(log.msg, log.msg.contains("---onError---"));
        }
    }
}
