/*
 * Covers the refund application screen as opened with an order code, a currency symbol (en_id), a
 * card-selection flag (en_select) and the goods as JSON (en_json). open() registers two refund
 * reasons and waits until both are listed; product(i) is the i-th goods row and total reads the
 * refund amount. Tests step counts with the add and sub buttons, check the total and the OK
 * button, then submit and read the URL-decoded params JSON. They also cover a refused reply,
 * picking single cards in a dialog when en_select is true, and a second tap while a submission is
 * pending.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmevik.ws.myapp.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.time.Duration;

import support.AppTest;

/** O11: refund apply as OrderDetailFragment opens it (orderCode, en_id currency, en_select, en_json goods). */
public class RefundFragmentTest extends AppTest {

    static final String SUBMIT = "/account/orders/sales/refund/apply/submit/v2.4";

    FragmentActivity open(boolean select, String goodsJson) throws Exception {
        answerOk("/account/orders/sales/refund/info", "[{\"refundCode\":\"R1\",\"memo\":\"Broken\"},{\"refundCode\":\"R2\",\"memo\":\"Not needed\"}]");
        // Moves uptime forward so the reason load is not dropped as too early after start.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Bundle b = new Bundle();
        b.putString("orderCode", "OC1");
        b.putString("en_id", "$");
        b.putBoolean("en_select", select);
        b.putString("en_json", goodsJson);
        FragmentActivity a = openDetail(RefundFragment.class, b);
        ViewGroup reasons = (ViewGroup) a.findViewById(android.R.id.list);
        // Both reasons from the reply above must be listed before a test can click one.
        waitFor(() -> reasons.getChildCount() == 2);
        return a;
    }

    View product(FragmentActivity a, int i) {
        return ((ViewGroup) a.findViewById(R.id.layout_procuct)).getChildAt(i);
    }

    String total(FragmentActivity a) {
        return ((TextView) a.findViewById(R.id.tv_return_money)).getText().toString();
    }

    @Test
    public void refundChosenCountWithReason() throws Exception {
        FragmentActivity a = open(false, "[{\"goodsId\":\"g1\",\"goodsName\":\"Pkg A\",\"goodsType\":\"package\",\"count\":3,\"refundCount\":2,\"price\":12.5},"
                + "{\"goodsId\":\"g2\",\"goodsName\":\"Card\",\"goodsType\":\"card\",\"count\":1,\"refundCount\":1,\"price\":3}]");
        // Every count starts at 0, so the total is $0.00 and OK is disabled.
        assertEquals("$0.00", total(a));
        View ok = a.findViewById(R.id.view_ok);
        assertFalse(ok.isEnabled());

        product(a, 0).findViewById(R.id.button_add).performClick();
        product(a, 0).findViewById(R.id.button_add).performClick();
        product(a, 0).findViewById(R.id.button_add).performClick(); // capped at the refundable 2
        // 2 × 12.5 = 25.00; the third add did not raise it because refundCount is 2 even though
        // count is 3.
        assertEquals("$25.00", total(a));
        assertTrue(ok.isEnabled());

        ViewGroup reasons = (ViewGroup) a.findViewById(android.R.id.list);
        assertEquals("Not needed", ((TextView) reasons.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());
        // The second reason is R2, Not needed; the submission must carry that refundCode.
        reasons.getChildAt(1).performClick();

        answerOk(SUBMIT, "[]");
        a.findViewById(R.id.button_submit).performClick();
        String params = URLDecoder.decode(waitForRequest(SUBMIT).query.replace("params=", ""), "UTF-8");
        assertTrue(params, params.contains("\"orderCode\":\"OC1\""));
        assertTrue(params, params.contains("\"refundCode\":\"R2\""));
        assertTrue(params, params.contains("\"goodsId\":\"g1\"") && params.contains("\"count\":2"));
        // g2 stayed at count 0, so it is left out of the goods sent.
        assertFalse(params, params.contains("g2"));
        waitFor(() -> a.isFinishing());
        // On success the screen finishes and the refund tip is the latest toast.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tip_return_money), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void totalSumsGoodsAndEnablesOkOnlyAboveZero() throws Exception {
        FragmentActivity a = open(false, "[{\"goodsId\":\"g1\",\"goodsType\":\"package\",\"count\":3,\"refundCount\":3,\"price\":12.5},"
                + "{\"goodsId\":\"g2\",\"goodsType\":\"package\",\"count\":1,\"refundCount\":1,\"price\":3}]");
        View ok = a.findViewById(R.id.view_ok);
        product(a, 0).findViewById(R.id.button_add).performClick();
        product(a, 0).findViewById(R.id.button_add).performClick();
        product(a, 1).findViewById(R.id.button_add).performClick();
        // Two of g1 at 12.5 and one of g2 at 3: 25 + 3 = 28.00.
        assertEquals("$28.00", total(a));
        product(a, 0).findViewById(R.id.button_sub).performClick();
        product(a, 0).findViewById(R.id.button_sub).performClick();
        product(a, 1).findViewById(R.id.button_sub).performClick();
        assertEquals("$0.00", total(a));
        // Back to all zeros, so OK is disabled again.
        assertFalse(ok.isEnabled());

        // A refused submission shows the server's message and stays.
        product(a, 1).findViewById(R.id.button_add).performClick();
        // The reply has status 0 and a msg; the test expects that msg in the latest dialog and the
        // screen not to finish.
        answer(SUBMIT, "{\"status\":0,\"msg\":\"Too late\"}");
        a.findViewById(R.id.button_submit).performClick();
        waitForRequest(SUBMIT);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Too late") != null);
        assertFalse(a.isFinishing());
    }

    @Test
    public void leasedCardsArePickedInTheCardDialog() throws Exception {
        // With en_select true and a card-type goods, the add button opens a card dialog; both
        // cards carry refundFlag 1.
        FragmentActivity a = open(true, "[{\"goodsId\":\"c1\",\"goodsType\":\"card\",\"count\":2,\"refundCount\":2,\"price\":10,"
                + "\"cardNums\":[{\"cardNum\":\"8986001\",\"refundFlag\":1},{\"cardNum\":\"8986002\",\"refundFlag\":1}]}]");
        product(a, 0).findViewById(R.id.button_add).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        android.widget.ListView cards = (android.widget.ListView) dialog.findViewById(R.id.lv_sim_card);
        // Robolectric does not lay out list rows on its own; populateItems creates them so
        // getChildAt(1) exists for the click.
        shadowOfList(cards);
        cards.performItemClick(cards.getChildAt(1), 1, 1);
        dialog.findViewById(R.id.view_ok).performClick();
        settle();
        // One card picked at price 10 gives $10.00 and enables OK.
        assertEquals("$10.00", total(a));
        assertTrue(a.findViewById(R.id.view_ok).isEnabled());

        answerOk(SUBMIT, "[]");
        a.findViewById(R.id.button_submit).performClick();
        String params = URLDecoder.decode(waitForRequest(SUBMIT).query.replace("params=", ""), "UTF-8");
        // The picked card number is sent as simCardNums and the count equals the number of picked
        // cards, 1.
        assertTrue(params, params.contains("\"simCardNums\":\"8986002\"") && params.contains("\"count\":1"));
    }

    void shadowOfList(android.widget.ListView list) {
        org.robolectric.Shadows.shadowOf(list).populateItems();
    }

    @Test
    public void secondTapBeforeTheReplySendsNoSecondRefund() throws Exception {
        FragmentActivity a = open(false, "[{\"goodsId\":\"g1\",\"goodsType\":\"package\",\"count\":1,\"refundCount\":1,\"price\":5}]");
        product(a, 0).findViewById(R.id.button_add).performClick();
        answerOk(SUBMIT, "[]");
        View submit = a.findViewById(R.id.button_submit);
        submit.performClick();
        assertFalse(submit.isEnabled()); // until the reply
        // The second tap is sent as raw touch events, which pass through the view's enabled check,
        // unlike a direct performClick.
        long t = SystemClock.uptimeMillis();
        submit.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        submit.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor(() -> a.isFinishing());
        settle();
        // Exactly one submission after the screen has finished and pending work has run.
        assertEquals(1, backend.requests(SUBMIT).size());
    }
}
