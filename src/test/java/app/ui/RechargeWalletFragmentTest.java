/*
 * Drives the wallet top-up screen against canned backend replies. open() registers the recharge
 * item list, waits for the currency request, idles the main looper, then opens
 * RechargeWalletFragment and waits until its list is loaded. Tests read the preset grid, totals
 * and confirm button straight from the fragment's fields. They check the query sent to
 * /wallet/recharge and the intent that opens PayFragment. The custom amount field is the grid cell
 * after the presets, so its index follows the preset count in the fixture.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.elmevik.ws.myapp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import support.AppTest;

/** P3: wallet top-up with presets, a custom amount within the limits, and the pay page. */
public class RechargeWalletFragmentTest extends AppTest {

    /**
     * One currency with a minimum of 5, a maximum of 500 and custom amounts allowed, plus three
     * presets whose gifts are 0, 5 and 10; the expected totals below come from these values, e.g.
     * 100 + 10 = 110 and 50 + 5 = 55.
     */
    static final String ITEMS = "[{\"currency\":\"USD\",\"currencyName\":\"Dollar\",\"minAmount\":\"5\",\"maxAmount\":\"500\",\"supportCustomPrice\":1,"
            + "\"items\":[{\"itemName\":\"10\",\"donationPrice\":\"0\"},{\"itemName\":\"50\",\"donationPrice\":\"5\"},{\"itemName\":\"100\",\"donationPrice\":\"10\"}]}]";

    RechargeWalletFragment f;
    FragmentActivity a;

    void open() throws Exception {
        open(ITEMS);
    }

    void open(String items) throws Exception {
        answerOk("/wallet/recharge/item", items);
        waitForRequest("/default/currency");
        // Idles the main looper for one simulated second so work queued by the app's start runs
        // before the screen opens.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        a = openDetail(RechargeWalletFragment.class, null);
        f = fragment(a, RechargeWalletFragment.class);
        // rechargeList is set once the item reply has been handled; asserting earlier would see an
        // empty grid.
        waitFor(() -> f.rechargeList != null);
        settle();
    }

    EditText customInput() {
        // Child 3 is the input cell after the three presets in ITEMS; with one preset the cell is
        // child 1, as the last test uses.
        return (EditText) f.accountGrid.getChildAt(3).findViewById(R.id.et_input_recharge);
    }

    @Test
    public void presetTopUpOpensPayPage() throws Exception {
        open();
        // the third preset is chosen first: amount, gift and total shown, confirm enabled
        assertEquals("100", f.amountText.getText().toString());
        assertEquals("10", f.giveText.getText().toString());
        assertEquals("110", f.totalText.getText().toString());
        assertEquals("Dollar(USD)", f.currencyText.getText().toString());
        assertTrue(f.rechargeButton.isEnabled());
        // unselected presets show the amount in blue and the price in gray
        TextView account = (TextView) f.accountGrid.getChildAt(0).findViewById(R.id.tv_account);
        TextView price = (TextView) f.accountGrid.getChildAt(0).findViewById(R.id.tv_recharge_price);
        assertEquals(a.getResources().getColor(R.color.gc_blue), account.getCurrentTextColor());
        assertEquals(a.getResources().getColor(R.color.gc_gray_33), price.getCurrentTextColor());

        answerOk("/wallet/recharge", "[{\"orderCode\":\"W1\"}]");
        f.rechargeButton.performClick();
        assertEquals("amount=100", waitForRequest("/wallet/recharge").query);
        // shadowNext stores the started intent in next as it polls, so the lambda both waits and
        // keeps the result for the asserts below.
        waitFor(() -> shadowNext() != null);
        Intent pay = next;
        assertEquals(PayFragment.class.getName(), pay.getStringExtra("fragment_dst"));
        assertEquals("W1", pay.getStringExtra("en_id"));
        assertTrue(pay.getStringExtra("en_url"), pay.getStringExtra("en_url").contains("/pay/pre?tradeNo=W1&type=order&lang="));
    }

    Intent next;

    Intent shadowNext() {
        next = nextStarted(a);
        return next;
    }

    @Test
    public void customAmountKeepsToItsLimits() throws Exception {
        open();
        // tapping the chosen preset again clears the choice and the amounts
        f.accountGrid.performItemClick(f.accountGrid.getChildAt(2), 2, 2);
        settle();
        assertEquals("0", f.totalText.getText().toString());
        assertFalse(f.rechargeButton.isEnabled());

        // above the maximum cannot be typed at all
        customInput().setText("501");
        // 501 is above maxAmount 500, so the typed text is rejected and the field stays empty.
        assertEquals("", customInput().getText().toString());
        assertFalse(f.rechargeButton.isEnabled());

        // below the minimum is refused on confirm
        customInput().setText("3");
        // 3 is below minAmount 5 yet still enables confirm; the limit is checked only on click,
        // which shows the minimum in a toast and sends nothing.
        assertTrue(f.rechargeButton.isEnabled());
        f.rechargeButton.performClick();
        settle();
        assertEquals(a.getString(R.string.min_limit_tip, "5"), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.requests("/wallet/recharge").isEmpty());

        // a typed amount equal to a preset shows that preset's gift; the minimum itself passes
        customInput().setText("50");
        // 50 matches the second preset, so its gift is added, 50 + 5 = 55; 5 matches no preset, so
        // the total is the amount alone.
        assertEquals("55", f.totalText.getText().toString());
        customInput().setText("5");
        assertEquals("5", f.totalText.getText().toString());
        f.rechargeButton.performClick();
        assertEquals("amount=5", waitForRequest("/wallet/recharge").query);
    }

    @Test
    public void aLonePointTypedWithoutLimitsIsNotSent() throws Exception {
        // no minimum or maximum: the typed text is not filtered
        open("[{\"currency\":\"USD\",\"currencyName\":\"Dollar\",\"supportCustomPrice\":1,"
                + "\"items\":[{\"itemName\":\"10\",\"donationPrice\":\"0\"}]}]");
        // Tapping the only preset, selected on open, deselects it so the custom input at child 1
        // is the amount in use.
        f.accountGrid.performItemClick(f.accountGrid.getChildAt(0), 0, 0);
        ((EditText) f.accountGrid.getChildAt(1).findViewById(R.id.et_input_recharge)).setText(".");
        assertTrue(f.rechargeButton.isEnabled());
        f.rechargeButton.performClick();
        settle();
        // A lone point enables confirm, but with no number to send the click makes no recharge
        // request.
        assertTrue(backend.requests("/wallet/recharge").isEmpty());
    }
}
