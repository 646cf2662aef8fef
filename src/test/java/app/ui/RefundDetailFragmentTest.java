/*
 * Covers the refund progress screen and the return shipment screen it leads to. open() advances
 * the clock one second and opens a screen with only orderCode in its bundle. refund(status) builds
 * the detail reply, and its salesStatus decides whether the OK button shows. The first test
 * follows OK to ReturnGoodsFragment; the last drives that screen directly: empty input is refused,
 * a company is picked in a dialog, and the order, company, tracking number and memo go out once as
 * URL-encoded JSON before the screen finishes.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.elmevik.ws.myapp.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.time.Duration;

import support.AppTest;

/** O11: refund progress as OrderListFragment opens it (orderCode), and the return shipment it leads to. */
public class RefundDetailFragmentTest extends AppTest {

    static final String DETAIL = "/account/refund/info/detail";
    static final String RETURN = "/account/orders/sales/refund/returngoods";

    FragmentActivity open(Class<?> screen, String orderCode) throws Exception {
        // Moves simulated uptime forward before each open, since screens drop loads made too soon
        // after uptime 0 (see SignIn.upAWhile).
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Bundle b = new Bundle();
        b.putString("orderCode", orderCode);
        return openDetail(screen, b);
    }

    String text(FragmentActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String refund(String salesStatus) {
        // Only salesStatus varies between tests; refundAmount 25 should show as $25.00 and the
        // goods price 12.5 as $12.50, symbol first with two decimals, and currentStatusPos 1
        // points at the second of the three timeline labels.
        return "[{\"orderCode\":\"OC1\",\"applyTime\":\"2026-01-03 10:00\",\"salesStatus\":\"" + salesStatus + "\",\"salesStatusName\":\"Send back\","
                + "\"symbol\":\"$\",\"refundAmount\":25,\"goodsNum\":\"2\",\"refundReason\":\"Broken\",\"currentStatusPos\":1,"
                + "\"refundValueList\":[\"Applied\",\"Send back\",\"Refunded\"],"
                + "\"goods\":[{\"goodsName\":\"Pkg A\",\"goodsType\":\"package\",\"countryName\":\"Japan\",\"count\":2,\"price\":12.5}]}]";
    }

    @Test
    public void progressLeadsToReturnShipment() throws Exception {
        answerOk(DETAIL, refund("returngoods"));
        FragmentActivity a = open(RefundDetailFragment.class, "OC1");
        RefundDetailFragment f = fragment(a, RefundDetailFragment.class);
        waitFor(() -> f.refundInfo != null);
        assertEquals("orderCode=OC1", backend.requests(DETAIL).get(0).query);
        assertEquals("Send back", text(a, R.id.tv_order_status));
        assertEquals(1, f.timeLine.currentPosition);
        assertEquals("$25.00", text(a, R.id.tv_price));
        assertEquals("Broken", text(a, R.id.tv_return_reason));
        assertEquals("$12.50", text(a, R.id.tv_pkg_price));
        assertEquals("Pkg A", text(a, R.id.tv_pkg_name));
        assertEquals("Japan", text(a, R.id.tv_pkg_destination));
        assertEquals(View.VISIBLE, f.okButton.getVisibility());

        f.okButton.performClick();
        // OK starts the next screen for a result, so the intent is read from the
        // started-for-result queue.
        android.content.Intent next = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ReturnGoodsFragment.class.getName(), next.getStringExtra("fragment_dst"));
        assertEquals("OC1", next.getStringExtra("orderCode"));
    }

    @Test
    public void okOnlyWhileGoodsAreToBeSentBack() throws Exception {
        answerOk(DETAIL, refund("refunding"));
        FragmentActivity a = open(RefundDetailFragment.class, "OC1");
        RefundDetailFragment f = fragment(a, RefundDetailFragment.class);
        waitFor(() -> f.refundInfo != null);
        // With salesStatus refunding the OK button is gone while the copy button stays visible.
        assertEquals(View.GONE, f.okButton.getVisibility());
        assertEquals(View.VISIBLE, f.copyButton.getVisibility());
    }

    @Test
    public void returnShipmentNeedsInputAndSendsIt() throws Exception {
        answerOk("/query/logistics/company", "[{\"logisticsCode\":\"SF\",\"logisticsName\":\"Swift\"},{\"logisticsCode\":\"EX\",\"logisticsName\":\"Express\"}]");
        FragmentActivity a = open(ReturnGoodsFragment.class, "OC1");
        ReturnGoodsFragment f = fragment(a, ReturnGoodsFragment.class);
        // companies is set once the logistics company reply is handled; opening the picker earlier
        // would show no entries.
        waitFor(() -> f.companies != null);

        // Nothing entered: no request, a hint instead.
        a.findViewById(R.id.view_ok).performClick();
        settle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.input_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.requests(RETURN).isEmpty());

        // The company row opens the picker; OK takes the first company.
        a.findViewById(android.R.id.primary).performClick();
        // Confirming without moving the selection takes the first company, SF, whose name Swift
        // the row then shows.
        clickInDialog(RuntimeEnvironment.getApplication().getString(R.string.ok));
        assertEquals("Swift", text(a, android.R.id.button1));

        ((TextView) a.findViewById(android.R.id.input)).setText("SF123");
        ((TextView) a.findViewById(android.R.id.inputArea)).setText("box");
        answerOk(RETURN, "[]");
        a.findViewById(R.id.view_ok).performClick();
        // The request carries one params value holding URL-encoded JSON, so it is decoded and the
        // asserts match JSON fragments instead of separate query keys.
        String params = URLDecoder.decode(waitForRequest(RETURN).query.replace("params=", ""), "UTF-8");
        assertTrue(params, params.contains("\"orderCode\":\"OC1\"") && params.contains("\"logisticsCode\":\"SF\"")
                && params.contains("\"trackNumber\":\"SF123\"") && params.contains("\"memo\":\"box\""));
        waitFor(() -> a.isFinishing());
        // Checked after the screen is finishing, so a second send made while finishing would still
        // be counted.
        assertFalse(backend.requests(RETURN).size() > 1);
    }
}
