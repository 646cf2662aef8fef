/*
 * Robolectric test for the cards bought with an order, opened with the order code as en_id. The
 * screen loads the cards by orderCode and shows each card's password. A row's dialog copies the
 * password to the clipboard, or binds the card to the account after a confirmation, after which
 * the list is loaded again.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elmevik.ws.myapp.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import support.AppTest;

/** P6: the cards bought with an order, as OrderDetailFragment opens it (en_id = orderCode). */
public class GiftCardInfoFragmentTest extends AppTest {

    /**
     * Resolves a string resource, so dialog items can be found by their shown text.
     */
    String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    @Test
    public void orderCardsAreBoundAndCopied() throws Exception {
        // One card, N1 with password PW1, is returned for the order; the binding endpoint answers
        // with an empty list.
        answerOk("/giftCard/orders/giftCardDetails", "[{\"guideLink\":\"\",\"giftCards\":[{\"id\":1,\"giftNumber\":\"N1\",\"giftPassWord\":\"PW1\","
                + "\"currency\":\"$\",\"totalAmount\":\"50\",\"balance\":\"50\",\"bindingFlag\":\"0\",\"generateTime\":\"2026-01-01\"}]}]");
        answerOk("/giftCard/bindingGiftCard", "[]");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Bundle b = new Bundle();
        b.putString("en_id", "OC1");
        FragmentActivity a = openDetail(GiftCardInfoFragment.class, b);
        GiftCardInfoFragment f = fragment(a, GiftCardInfoFragment.class);
        waitFor(() -> f.giftCardAdapter.getCount() == 1);
        assertEquals("orderCode=OC1", backend.requests("/giftCard/orders/giftCardDetails").get(0).query);
        ListView list = f.giftCardList;
        View row = list.getAdapter().getView(0, null, list);
        // Only the end of the password label is compared, since the label may carry text before
        // the password.
        assertTrue(((TextView) row.findViewById(R.id.tv_card_psd)).getText().toString().endsWith("PW1"));

        // The row's use button opens a dialog; its copy item puts the bare password on the
        // clipboard.
        row.findViewById(R.id.tv_use_giftcard).performClick();
        clickInDialog(text(R.string.copyr_giftcard_psd));
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("PW1", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // The same dialog's add item asks for confirmation, and yes sends the password to the
        // binding endpoint.
        row.findViewById(R.id.tv_use_giftcard).performClick();
        clickInDialog(text(R.string.btn_giftcard_add));
        clickInDialog(text(R.string.yes));
        assertEquals("giftCardPassword=PW1", waitForRequest("/giftCard/bindingGiftCard").query);
        // A successful bind triggers a second details request, which reloads the list.
        waitFor(() -> backend.requests("/giftCard/orders/giftCardDetails").size() == 2);
    }
}
