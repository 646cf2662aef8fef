/*
 * Tests the order list with status tabs and the refund list, both paged by the id of the last row
 * shown. Each screen's first load asks with an empty id. A pull up, sent as a synthetic touch drag
 * from low to high on the screen, asks for the next page and appends it. A pull down asks for the
 * first page again, which is also how a failed first load is retried. Clicking a row opens the
 * matching detail screen with the row's order code.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elmevik.ws.myapp.R;
import com.jingchen.pulltorefresh.PullToRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import support.AppTest;

/** O9: the order list by status tabs (OrderListFragment2) and the refund list (OrderListFragment). */
public class OrderListFragment2Test extends AppTest {

    /**
     * These paths both script the answers and look up the recorded requests.
     */
    static final String ORDERS = "/account/orders/list/v2.4";
    static final String REFUNDS = "/account/refund/info/list";

    /**
     * The response holds the badge counts defNum 3 and disposeNum 1 and one unpaid order per code.
     * Ids count up from 10, so orders("OC1", "OC2") gives ids "10" and "11".
     */
    static String orders(String... codes) {
        StringBuilder b = new StringBuilder("[{\"defNum\":\"3\",\"disposeNum\":\"1\",\"orders\":[");
        for (int i = 0; i < codes.length; i++) {
            if (i > 0) b.append(',');
            b.append("{\"id\":\"").append(10 + i).append("\",\"orderCode\":\"").append(codes[i])
                    .append("\",\"orderTime\":\"2026-01-02\",\"orderStatus\":\"def\",\"orderStatusName\":\"Unpaid ").append(codes[i])
                    .append("\",\"currency\":\"$\",\"orderFee\":9.5,\"goods\":[{\"goodsId\":\"g\",\"goodsName\":\"Pkg\",\"goodsType\":\"package\",\"count\":1,\"price\":9.5}]}");
        }
        return b.append("]}]").toString();
    }

    FragmentActivity open(Class<?> screen) throws Exception {
        // The clock moves on a second before a screen opens with no arguments.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        return openDetail(screen, null);
    }

    /** A finger drag on the pull layout from one height to another. */
    void drag(View view, float fromY, float toY) {
        // All events share the down time t. Ten moves 10 ms apart step evenly from fromY to toY
        // (500 to 50 passes 455, 410, … 50), and the up comes 120 ms after the down. The x
        // position stays at 100, so only the vertical distance counts.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void ordersByTabPagedAndOpened() throws Exception {
        answerOk(ORDERS, orders("OC1", "OC2"));
        FragmentActivity a = open(OrderListFragment2.class);
        OrderListFragment2 f = fragment(a, OrderListFragment2.class);
        ListView list = (ListView) a.findViewById(R.id.list);
        // The first load is tab 0 with an empty id. Badges 1 and 2 then show defNum and
        // disposeNum.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("id=&orderStatus=0", backend.requests(ORDERS).get(0).query);
        assertEquals("3", f.badgeViews[1].getText().toString());
        assertEquals("1", f.badgeViews[2].getText().toString());

        // Tab 1 asks for the unpaid orders from the first page.
        answerOk(ORDERS, orders("OC3"));
        // Selecting tab 1 reloads with orderStatus=1 and replaces the list, so the count drops
        // from 2 to 1.
        f.tabLayout.getTabAt(1).select();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("id=&orderStatus=1", backend.requests(ORDERS).get(1).query);

        // Pulling up loads the next page after the last order's id and appends it.
        answerOk(ORDERS, orders("OC4"));
        // Dragging from 500 up to 50 is a pull up. The page request uses id=10, the id of OC3, the
        // only order listed, and OC4 is appended.
        drag(f.refreshLayout, 500, 50);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("id=10&orderStatus=1", backend.requests(ORDERS).get(2).query);

        // Position 1 is OC4, the appended order.
        list.performItemClick(null, 1, 1);
        Intent detail = nextStarted(a);
        assertEquals(OrderDetailFragment.class.getName(), detail.getStringExtra("fragment_dst"));
        assertEquals("OC4", detail.getStringExtra("orderCode"));

        // The toolbar button on the order list opens the refund list.
        a.findViewById(R.id.toolbar_menu).performClick();
        assertEquals(OrderListFragment.class.getName(), nextStarted(a).getStringExtra("fragment_dst"));
    }

    @Test
    public void aFailedLoadCanBeRetriedByPullingDown() throws Exception {
        // the first load fails: no order data is served
        FragmentActivity a = open(OrderListFragment2.class);
        OrderListFragment2 f = fragment(a, OrderListFragment2.class);
        ListView list = (ListView) a.findViewById(R.id.list);
        // The settle after the request lets the failed answer be handled before the retry.
        waitForRequest(ORDERS);
        settle();

        answerOk(ORDERS, orders("OC1"));
        // Dragging from 50 down to 500 is a pull down. It repeats the first-page query with an
        // empty id and tab 0.
        drag(f.refreshLayout, 50, 500);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("id=&orderStatus=0", backend.requests(ORDERS).get(1).query);
    }

    @Test
    public void refundsListedPagedAndOpened() throws Exception {
        answerOk(REFUNDS, "[{\"id\":\"7\",\"orderCode\":\"RC1\",\"applyTime\":\"2026-01-03\",\"salesStatusName\":\"Refunding\",\"symbol\":\"$\","
                + "\"goods\":[{\"goodsName\":\"Card\",\"goodsType\":\"card\",\"count\":2,\"price\":3}]}]");
        FragmentActivity a = open(OrderListFragment.class);
        OrderListFragment f = fragment(a, OrderListFragment.class);
        ListView list = f.listView;
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Refunding", ((TextView) row.findViewById(R.id.tv_order_status)).getText().toString());
        // The row's $6.00 is count 2 times price 3, in the refund's symbol.
        assertEquals("$6.00", ((TextView) row.findViewById(R.id.tv_price)).getText().toString());

        // The second page carries only an id, a code and a symbol.
        answerOk(REFUNDS, "[{\"id\":\"8\",\"orderCode\":\"RC2\",\"symbol\":\"$\"}]");
        drag(f.refreshLayout, 500, 50);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The next page is asked for after id 7, the last refund shown.
        assertTrue(backend.requests(REFUNDS).get(1).query, backend.requests(REFUNDS).get(1).query.equals("id=7"));

        // Position 1 is RC2 from the appended page.
        list.performItemClick(null, 1, 1);
        Intent detail = nextStarted(a);
        assertEquals(RefundDetailFragment.class.getName(), detail.getStringExtra("fragment_dst"));
        assertEquals("RC2", detail.getStringExtra("orderCode"));
    }
}
