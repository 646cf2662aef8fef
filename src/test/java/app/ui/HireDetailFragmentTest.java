/*
 * Robolectric test for the lease log screen. Two log entries load into the adapter; the first row
 * shows its name and card number, and the second, whose JSON has no cardNum, hides the number
 * field.
 */
package app.ui;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.elmevik.ws.myapp.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** [B7] the lease logs. */
public class HireDetailFragmentTest extends SignedInBase {

    @Test
    public void listsTheLogs() throws Exception {
        // SIM comes from SignedInBase; only the first log carries a card number.
        answerOk("lease/detail/logs", "[{\"name\":\"Renewal\",\"cardNum\":\"" + SIM + "\",\"time\":0,"
                + "\"amount\":\"5.00\",\"paymentType\":\"wallet\"},{\"name\":\"Deposit\",\"amount\":\"20.00\"}]");
        signIn();
        FragmentActivity host = openDetail(HireDetailFragment.class, null);
        HireDetailFragment f = fragment(host, HireDetailFragment.class);
        waitFor(() -> f.adapter.getCount() == 2);
        View row = f.adapter.getView(0, null, f.listView);
        assertEquals("Renewal", ((TextView) row.findViewById(R.id.tv_detail_name)).getText().toString());
        assertEquals(SIM, ((TextView) row.findViewById(R.id.tv_detail_num)).getText().toString());
        View row2 = f.adapter.getView(1, null, f.listView);
        // The missing cardNum makes the number view GONE rather than showing empty text.
        assertEquals(View.GONE, row2.findViewById(R.id.tv_detail_num).getVisibility());
    }
}
