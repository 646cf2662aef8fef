/*
 * Tests the gift card binding page. The OK button follows whether the password field is empty. A
 * successful bind sends the password, closes the page and shows a toast. A refusal shows the
 * server's message and keeps the page, and with no active network the tap sends nothing.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.elmevik.ws.myapp.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import support.AppTest;

/** P6: binding a gift card by its password, as GiftCardFragment opens it (tv_add, no extras). */
public class AddGiftCardFragmentTest extends AppTest {

    static final String BIND = "/giftCard/bindingGiftCard";

    FragmentActivity open() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        return openDetail(AddGiftCardFragment.class, null);
    }

    @Test
    public void typedPasswordIsBound() throws Exception {
        FragmentActivity a = open();
        EditText input = (EditText) a.findViewById(android.R.id.input);
        assertFalse(a.findViewById(R.id.tv_ok).isEnabled());
        input.setText("ABCD1234");
        assertTrue(a.findViewById(R.id.tv_ok).isEnabled());

        answerOk(BIND, "[]");
        a.findViewById(R.id.tv_ok).performClick();
        // The whole query is just the password parameter.
        assertEquals("giftCardPassword=ABCD1234", waitForRequest(BIND).query);
        waitFor(() -> a.isFinishing());
        assertEquals("ok", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyRefusedOrOfflineStays() throws Exception {
        FragmentActivity a = open();
        EditText input = (EditText) a.findViewById(android.R.id.input);
        input.setText("X1");
        // Clearing the text after typing disables the button again.
        input.setText("");
        assertFalse(a.findViewById(R.id.tv_ok).isEnabled());

        // A refused password shows the server's message and the screen stays.
        input.setText("BAD");
        // Status 0 makes the server refuse; its msg is what the page is expected to toast.
        answer(BIND, "{\"status\":0,\"msg\":\"Invalid card\"}");
        a.findViewById(R.id.tv_ok).performClick();
        waitForRequest(BIND);
        waitFor(() -> "Invalid card".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        // The button is enabled again after the failure, so the same password can be retried.
        assertTrue(a.findViewById(R.id.tv_ok).isEnabled());

        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the page reports the network error instead of sending.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.findViewById(R.id.tv_ok).performClick();
        settle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.title_network_err), ShadowToast.getTextOfLatestToast());
        // Still only the one refused request: the offline tap sent nothing.
        assertEquals(1, backend.requests(BIND).size());
    }
}
