/*
 * Checks the message list and detail screens for a signed-in account. The list load is answered
 * with two messages, one of type 0 marked read and one of type 2, and the ignore-all call is
 * answered empty. Clicking the first row starts nothing. Clicking the second starts a detail
 * screen. Its en_json extra is then fed into a second detail host, which loads the message text by
 * the message's id.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Test;

import support.AppTest;

public class MessageListFragmentTest extends AppTest {

    static final String ACCOUNT = "{\"accountId\":\"77\",\"username\":\"13800138000\",\"accountStatus\":\"valid\",\"accessToken\":\"t1\"}";

    /** A device has been up a while: the first load is not taken for a repeat. */
    @org.junit.Before
    public void uptime() {
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void messagesListedAndADetailLoadsItsText() throws Exception {
        waitForRequest("/default/currency"); // the app's start has read the saved account
        // Login happens only after the start request has been seen, so the account set here comes
        // after the app's start has run.
        login(ACCOUNT);
        answerOk("/account/message/load", "[{\"id\":5,\"title\":\"Welcome\",\"summary\":\"Hello\",\"type\":0,\"readStatus\":\"y\"},"
                + "{\"id\":6,\"title\":\"Order shipped\",\"summary\":\"On its way\",\"type\":2}]");
        answerOk("/account/message/ignore/all", "[]");
        FragmentActivity a = openDetail(MessageListFragment.class, null);
        MessageListFragment f = fragment(a, MessageListFragment.class);
        waitFor(() -> f.messageAdapter.getCount() == 2);
        // Opening the list also sends the ignore-all request, which is awaited before the list
        // query is checked.
        waitForRequest("/account/message/ignore/all");
        // The first list request carries an empty id parameter.
        assertEquals("id=", backend.requests("/account/message/load").get(0).query);

        int header = f.listView.getHeaderViewsCount();
        View row0 = f.messageAdapter.getView(0, null, f.listView);
        // performItemClick takes a list position that counts header rows, so adapter index 0 sits
        // at position header.
        f.listView.performItemClick(row0, header, 0);
        // The type-0 message starts no activity, so nothing is queued.
        assertNull(nextStarted(a));
        f.listView.performItemClick(f.messageAdapter.getView(1, null, f.listView), header + 1, 1);
        Intent next = nextStarted(a);
        assertEquals(MessageDetailFragment.class.getName(), next.getStringExtra("fragment_dst"));

        answerOk("/account/message/view", "[{\"id\":6,\"content\":\"Your order is on its way.\"}]");
        Bundle extras = new Bundle();
        // Only en_json is carried over, and the view request still sends id=6, so that extra is
        // enough for the detail screen to know its message.
        extras.putString("en_json", next.getStringExtra("en_json"));
        FragmentActivity d = openDetail(MessageDetailFragment.class, extras);
        MessageDetailFragment detail = fragment(d, MessageDetailFragment.class);
        waitFor(() -> "Your order is on its way.".equals(detail.textView.getText().toString()));
        assertEquals("id=6", backend.requests("/account/message/view").get(0).query);
    }
}
