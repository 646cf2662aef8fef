/*
 * Exercises BuyGiftCardFragment as it opens with no extras. It loads the currency list, then asks
 * for the gift cards of the first currency, then prices the chosen card times the picked quantity.
 * Paying confirms an order and opens PayFragment with the new order code. The tests wait for the
 * fragment's dto before they touch the grid, the number picker or the pay button.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.elmevik.ws.myapp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import support.AppTest;

/** P6: buying gift cards, as GiftCardFragment opens it (tv_buy, no extras). */
public class BuyGiftCardFragmentTest extends AppTest {

    /**
     * The first card in the group is chosen at the start with quantity 1, so the total starts at
     * its sell price, $45.5.
     */
    @Test
    public void quantityTimesSellPriceIsOrderedAndPaid() throws Exception {
        answerOk("/sysCurrency/list", "[{\"currencyId\":\"2\",\"currencyName\":\"USD\"},{\"currencyId\":\"3\",\"currencyName\":\"EUR\"}]");
        answerOk("/giftCard/buy", "[{\"currencySymbol\":\"$\",\"imgUrl\":\"\",\"giftCardItems\":[{\"id\":\"g50\",\"price\":\"50\",\"sellPrice\":\"45.5\",\"giftCardName\":\"Fifty\"},"
                + "{\"id\":\"g100\",\"price\":\"100\",\"sellPrice\":\"90\",\"giftCardName\":\"Hundred\"}]}]");
        answerOk("/giftCard/orders/confirm", "[{\"orderCode\":\"GC77\"}]");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        FragmentActivity a = openDetail(BuyGiftCardFragment.class, null);
        BuyGiftCardFragment f = fragment(a, BuyGiftCardFragment.class);
        waitFor(() -> f.dto != null);
        // The card request uses the first currency in the list, id 2.
        assertEquals("currencyId=2", backend.requests("/giftCard/buy").get(0).query);
        assertEquals("Fifty", f.cardNameText.getText().toString());
        assertEquals("$45.5", f.totalPriceText.getText().toString());

        // Choosing the second card and pressing add twice raises the quantity from 1 to 3. The
        // total is then 3 × 90 sell price = $270, while the price field shows the face price, 100.
        f.giftCardGridView.performItemClick(null, 1, 1);
        f.numberPicker.findViewById(R.id.button_add).performClick();
        f.numberPicker.findViewById(R.id.button_add).performClick();
        assertEquals("Hundred", f.cardNameText.getText().toString());
        assertEquals("100", f.priceText.getText().toString());
        assertEquals("$270", f.totalPriceText.getText().toString());

        // Tapping the chosen card again clears the choice: nothing to pay.
        f.giftCardGridView.performItemClick(null, 1, 1);
        assertFalse(f.payButton.isEnabled());
        f.giftCardGridView.performItemClick(null, 1, 1);
        // Re-choosing the card keeps quantity 3, and the order below confirms giftCardNum=3.
        assertTrue(f.payButton.isEnabled());

        f.payButton.performClick();
        assertEquals("currencyId=2&giftCardId=g100&giftCardNum=3", waitForRequest("/giftCard/orders/confirm").query);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent pay = nextStarted(a);
        assertEquals(PayFragment.class.getName(), pay.getStringExtra("fragment_dst"));
        assertEquals("GC77", pay.getStringExtra("en_id"));
        // The loading dialog the order showed goes again (it stays at least 0.5 s of real time).
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !f.progressDialog.isShowing();
        });
    }

    @Test
    public void emptyCardGroupLeavesNothingToPay() throws Exception {
        answerOk("/sysCurrency/list", "[{\"currencyId\":\"2\",\"currencyName\":\"USD\"}]");
        answerOk("/giftCard/buy", "[{\"currencySymbol\":\"$\",\"imgUrl\":\"\",\"giftCardItems\":[]}]");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        FragmentActivity a = openDetail(BuyGiftCardFragment.class, null);
        BuyGiftCardFragment f = fragment(a, BuyGiftCardFragment.class);
        waitFor(() -> f.dto != null);
        settle();
        assertFalse(a.isFinishing());
        assertFalse(f.payButton.isEnabled());
        assertEquals("0.0", f.totalPriceText.getText().toString());
    }
}
