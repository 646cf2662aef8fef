/*
 * Exercises CardListFragment, which lists a card's numbers in a valid and an invalid adapter and
 * offers copy and delete from a per-row dialog. The open helper answers the used-number page and
 * signs in, then waits until that page is cached under its settings key before it opens the list.
 * This order matters because the list reads its data from that cache. Deleting a number moves it
 * from the valid list to the invalid one, and it also writes that change back to the cache.
 */
package app.ui;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.elmevik.ws.myapp.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import app.util.AppSettings;
import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** [B2] the numbers of a card: copy, view, delete, set default. */
public class CardListFragmentTest extends SignedInBase {

    /** A card with a current number (slot 0) and one more valid number (slot 3). */
    static final String PAGE = "[{\"iccid\":\"" + SIM + "\",\"mac\":\"aa:bb:cc:dd:ee:ff\","
            + "\"currentNumber\":{\"id\":\"n0\",\"cardNum\":\"" + SIM + "\",\"phone\":\"447900000000\",\"position\":0},"
            + "\"validNumbers\":[{\"id\":\"n3\",\"cardNum\":\"" + SIM + "\",\"phone\":\"447900000003\","
            + "\"packageId\":\"p9\",\"position\":3,\"packageFlag\":1}]}]";

    CardListFragment open() throws Exception {
        answerOk("number/use/page", PAGE);
        signIn();
        // the list shows what the number manager and the sync keep under the used-page key
        waitFor(() -> AppSettings.getStringSafe("https://api.simcard.example/number/use/page?returnData=0").contains("n3"));
        FragmentActivity host = openDetail(CardListFragment.class, null);
        return fragment(host, CardListFragment.class);
    }

    @Test
    public void deletesANumberAfterConfirmingAndKeepsTheListCached() throws Exception {
        answerOk("number/del", "[]");
        CardListFragment f = open();
        assertEquals(2, f.validAdapter.getCount());
        // The order of the two rows is not fixed, so the row holding n3 is looked up first.
        int row = "n3".equals(f.validAdapter.getItem(0).getId()) ? 0 : 1;

        f.packageList.performItemClick(null, row, row);
        Screens.tapInDialog(f.getString(R.string.title_delete_number));
        // The main looper is idled for half a second between the menu dialog and the confirm
        // dialog, so the second one has opened before it is tapped.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        Screens.tapInDialog(f.getString(R.string.delete));

        BackendServer.Request del = waitForRequest("/number/del");
        assertTrue(del.query, del.query.contains("id=n3"));
        waitFor(() -> f.invalidAdapter.getCount() == 1);
        assertEquals(1, f.validAdapter.getCount());
        // the cache now holds the number as invalid, so the list reloads the same way
        f.numberData = null;
        f.loadNumberData();
        assertEquals("n3", f.numberData.getInvalidNumbers().get(0).getId());
    }

    @Test
    public void copiesThePhoneAndTheCurrentNumberCannotBeDeleted() throws Exception {
        CardListFragment f = open();
        int current = "n0".equals(f.validAdapter.getItem(0).getId()) ? 0 : 1;
        f.packageList.performItemClick(null, current, current);
        String phone = f.getString(R.string.user_phone) + ":447900000000";
        // The current number's dialog has no delete entry.
        assertEquals(null, Screens.find(Screens.dialog().getWindow().getDecorView(), f.getString(R.string.title_delete_number)));
        Screens.tapInDialog(phone);
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Tapping the phone row copies that row's whole text, label and number, to the clipboard.
        assertEquals(phone, cm.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
