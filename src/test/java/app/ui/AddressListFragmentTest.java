/*
 * Tests the address list in its order-selection mode and in its plain management mode. open waits
 * for three adapter items for two addresses. row adds the header count, so row(list, 0) is the
 * first address. Selecting an address sets App.currentSession to it and finishes with RESULT_OK,
 * echoing value_type. In selection mode with no addresses, the page goes straight to the edit
 * page. In plain mode, setting the default and deleting send the address id and update the rows.
 */
package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import app.model.Address;
import support.AppTest;

/** O4: the address list: pick one for an order, set the default, delete. */
public class AddressListFragmentTest extends AppTest {

    /**
     * Two addresses; actStatus "y" marks Ann's as the default.
     */
    static final String LIST = "[{\"id\":5,\"contact\":\"Ann\",\"phone\":\"555\",\"address\":\"1 Road\",\"actStatus\":\"y\"},"
            + "{\"id\":6,\"contact\":\"Bob\",\"phone\":\"556\",\"address\":\"2 Road\",\"actStatus\":\"n\"}]";

    private ListView open(Bundle args) throws Exception {
        SignIn.upAWhile();
        FragmentActivity a = openDetail(AddressListFragment.class, args);
        ListView list = (ListView) a.findViewById(android.R.id.list);
        // A count of 3 for two addresses: the adapter also counts the header view.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        settle();
        return list;
    }

    private View row(ListView list, int i) {
        ListAdapter adapter = list.getAdapter();
        // Adapter positions include headers, so the header count turns an address index into a
        // position.
        return adapter.getView(i + list.getHeaderViewsCount(), null, list);
    }

    @Test
    public void orderPicksAnotherAddress() throws Exception {
        answerOk("/account/address/list", LIST);
        // the app's start (which clears the session address when no account is saved) is through first
        waitForRequest("/default/currency");
        // Marks address 5 as the one the order currently uses.
        App.currentSession = App.requireInstance().getGson().fromJson("{\"id\":5}", Address.class);
        Bundle args = new Bundle();
        args.putInt("value_type", 1);
        args.putBoolean("en_select", true);
        args.putBoolean("en_jump", true);
        args.putLong("en_id", 5);
        // fragment_src names the order screen as the caller.
        args.putString("fragment_src", OrderCreateFragment.class.getCanonicalName());
        ListView list = open(args);
        FragmentActivity a = (FragmentActivity) list.getContext();
        // With addresses present, selection mode starts no other page.
        assertNull(nextStarted(a));
        // The check image shows only on the address whose id matches en_id 5.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.iv_image).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.iv_image).getVisibility());

        // Position 2 is Bob's row after the header, so Bob's address becomes the selection.
        list.performItemClick(row(list, 1), 2, 2);
        settle();
        assertEquals(6, App.currentSession.getId());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The value_type from the arguments comes back in the result intent.
        assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("value_type", 0));
    }

    @Test
    public void orderWithoutAddressGoesStraightToAdding() throws Exception {
        answerOk("/account/address/list", "[]");
        App.currentSession = null;
        Bundle args = new Bundle();
        args.putInt("value_type", 1);
        args.putBoolean("en_select", true);
        args.putBoolean("en_jump", true);
        SignIn.upAWhile();
        FragmentActivity a = openDetail(AddressListFragment.class, args);
        // With en_jump set and an empty list, the page opens the edit page at once.
        Intent add = nextStarted(a);
        assertEquals(AddressEditFragment.class.getName(), add.getStringExtra("fragment_dst"));
    }

    @Test
    public void setDefaultThenDelete() throws Exception {
        answerOk("/account/address/list", LIST);
        answerOk("/account/change/default/address", "[]");
        answerOk("/account/address/delete", "[]");
        ListView list = open(null);
        String isDefault = App.requireInstance().getString(R.string.default_address);
        assertEquals(isDefault, ((TextView) row(list, 0).findViewById(R.id.tv_address_default)).getText().toString());

        row(list, 1).findViewById(R.id.view_default).performClick();
        // The request carries only the tapped address's id, 6.
        assertEquals("id=6", waitForRequest("/account/change/default/address").query);
        waitFor(() -> isDefault.contentEquals(((TextView) row(list, 1).findViewById(R.id.tv_address_default)).getText()));
        // The default label moves: the former default now shows the undefault text.
        assertEquals(App.requireInstance().getString(R.string.undefault_address),
                ((TextView) row(list, 0).findViewById(R.id.tv_address_default)).getText().toString());

        row(list, 0).findViewById(R.id.view_delete).performClick();
        settle();
        // Deletion waits for this confirmation.
        clickInDialog(App.requireInstance().getString(R.string.ok));
        assertEquals("id=5", waitForRequest("/account/address/delete").query);
        // The deleted address leaves the header plus Bob: 3 - 1 = 2.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Bob", ((TextView) row(list, 0).findViewById(R.id.tv_address_name)).getText().toString());
    }
}
