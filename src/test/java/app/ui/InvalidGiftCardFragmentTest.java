/*
 * Drives the invalid-gift-card screen against stubbed backend answers: the list endpoint returns
 * one spent card and the usage-log endpoint returns two records. The test opens the fragment and
 * waits until its adapter holds that card. It builds the row view and checks the card's name. It
 * then clicks the history icon and checks two things: the log request carries the card's id, and
 * the dialog it opens holds both records.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elmevik.ws.myapp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import support.AppTest;

/** P6: invalid gift cards, as GiftCardFragment opens it (btn_show_invalid), with their usage log. */
public class InvalidGiftCardFragmentTest extends AppTest {

    @Test
    public void invalidCardShowsItsUsageLog() throws Exception {
        answerOk("/giftCard/invalid/list", "[{\"giftCards\":[{\"id\":\"5\",\"giftName\":\"Old card\",\"currency\":\"$\",\"balance\":\"0\","
                + "\"totalAmount\":\"20\",\"giftNumber\":\"N5\",\"expireTime\":1600000000000}]}]");
        answerOk("/giftCard/use/log", "[{\"orderCode\":\"OC5\",\"balance\":\"$0\",\"useTime\":1600000000000,\"usedAmount\":\"-$20\"},"
                + "{\"orderCode\":\"OC6\",\"balance\":\"$20\",\"useTime\":1500000000000,\"usedAmount\":\"+$20\"}]");
        // The clock is moved on before the screen opens, so time has already passed when the first
        // load runs.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        FragmentActivity a = openDetail(InvalidGiftCardFragment.class, null);
        InvalidGiftCardFragment f = fragment(a, InvalidGiftCardFragment.class);
        waitFor(() -> f.giftCardAdapter.getCount() == 1);
        ListView list = f.listView;
        // Row 0 is built straight from the adapter with no view to recycle, so its fields come
        // only from the single served card.
        View row = f.giftCardAdapter.getView(0, null, list);
        assertEquals("Old card", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());

        row.findViewById(R.id.iv_history).performClick();
        // The card's id 5 from the list answer is what the log request sends as giftId.
        assertEquals("giftId=5", waitForRequest("/giftCard/use/log").query);
        waitFor(() -> f.giftCardUseDialog.records.size() == 2);
        // Index 1 holds OC6, the second record served, which is also the one with the older
        // useTime.
        assertEquals("OC6", f.giftCardUseDialog.records.get(1).getOrderCode());
        assertEquals(true, f.giftCardUseDialog.isAdded());
    }
}
