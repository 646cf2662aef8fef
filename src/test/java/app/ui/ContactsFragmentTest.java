/*
 * Drives the contacts screen against a fake contacts provider registered under the platform
 * contacts authority. DeviceContacts builds each answer in the caller's projection order and
 * refuses any query without READ_CONTACTS. It answers a name filter with Bob alone when the typed
 * text is a prefix of his name. Each test registers the provider, grants or withholds the
 * permission, and opens the screen through the AppTest helpers. The tests then check one flow
 * each: one entry per person with calling and search, the number chooser across a recreate, and
 * search and clear when reads are refused.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.elmevik.ws.activitys.AudioConverseActivity;
import com.elmevik.ws.myapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import app.dialog.PhoneChooserDialog;
import support.AppTest;

/** V4: the device contacts (opened from the keypad tab), search, and calling a contact. */
public class ContactsFragmentTest extends AppTest {

    /** The device's contacts: three phone rows of two people, and the name search. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Builds one cursor row whose cells follow the caller's projection order. A requested
         * column that is not in the map gets null, because HashMap.get returns null for an absent
         * key, so the screen may ask for any set of columns.
         */
        private static Object[] row(String[] projection, Map<String, Object> values) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) row[i] = values.get(projection[i]);
            return row;
        }

        /**
         * One phone row of a person. The contact ID groups rows of the same person, the number
         * doubles as the search snippet, and every number is a mobile one.
         */
        private static Map<String, Object> phone(String label, int id, String name, String number) {
            Map<String, Object> m = new HashMap<>();
            m.put("phonebook_label", label);
            m.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
            m.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
            m.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            m.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            m.put(ContactsContract.SearchSnippets.SNIPPET, number);
            return m;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // as the device's provider: refused without the permission
            if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Permission Denial: requires " + Manifest.permission.READ_CONTACTS);
            }
            // The cursor's columns are exactly the projection the screen asked for, so row() fills
            // them in that order.
            MatrixCursor cursor = new MatrixCursor(projection);
            // A name search comes in on the filter path with the typed text as its last segment.
            // For "Bo" the check "Bob".startsWith("Bo") holds and only Bob's row is returned,
            // while "Al" gives an empty cursor.
            if (uri.getPath().startsWith("/contacts/filter/")) {
                if ("Bob".startsWith(uri.getLastPathSegment())) {
                    cursor.addRow(row(projection, phone("B", 2, "Bob", "13900000002")));
                }
                return cursor;
            }
            // The full list has Alice twice under contact ID 1 with two numbers, then Bob once
            // under ID 2. A screen that groups by person therefore shows two entries.
            cursor.addRow(row(projection, phone("A", 1, "Alice", "13800000001")));
            cursor.addRow(row(projection, phone("A", 1, "Alice", "13800000009")));
            cursor.addRow(row(projection, phone("B", 2, "Bob", "13900000002")));
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void listsContactsOnePerPersonSearchesAndCallsTheChosenNumber() throws Exception {
        // Puts the fake provider in place of the device's contacts before the screen opens, so its
        // first load reads these rows.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Two seconds of main-looper time pass before opening, like the uptime step of the other
        // tests here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        FragmentActivity activity = openDetail(ContactsFragment.class, null);
        ContactsFragment page = fragment(activity, ContactsFragment.class);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Three phone rows become two list entries, one per person; the first entry, Alice, holds
        // both of her numbers.
        assertEquals(2, page.contactAdapter.getCount());
        assertEquals(2, page.contactAdapter.getItem(0).size());

        // Bob has one number: a tap calls it.
        int bob = list.getHeaderViewsCount() + 1;
        // The position adds the list's header views, because performItemClick takes list positions
        // while adapter entries start after the headers. Bob is the second entry.
        list.performItemClick(list.getAdapter().getView(bob, null, list), bob, 0);
        // With a single number the tap starts the call screen straight away, passing the number as
        // en_number.
        Intent call = nextStarted(activity);
        assertEquals(AudioConverseActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("13900000002", call.getStringExtra("en_number"));

        EditText search = (EditText) activity.findViewById(R.id.et_search_input);
        // The typed text goes to the provider's filter path, where "Bo" matches only Bob.
        search.setText("Bo");
        settle();
        assertEquals(1, page.contactAdapter.getCount());
        assertEquals("13900000002", page.contactAdapter.getItem(0).getPhone().get(0).number);
        // Two seconds pass between the search and the clear tap before the full list is expected
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Clearing the search reloads the full list of two people.
        activity.findViewById(R.id.btn_search_clear).performClick();
        settle();
        assertEquals(2, page.contactAdapter.getCount());
    }

    @Test
    public void numberChooserClosesWhenTheScreenIsRecreated() throws Exception {
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        FragmentActivity activity = openDetail(ContactsFragment.class, null);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Alice has two numbers: a tap opens the chooser.
        int alice = list.getHeaderViewsCount();
        // Alice is the first entry, right after the headers. With two numbers the tap opens
        // PhoneChooserDialog, tagged with its class name, instead of starting a call.
        list.performItemClick(list.getAdapter().getView(alice, null, list), alice, 0);
        settle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(PhoneChooserDialog.class.getName()));

        // After the activity is recreated, the chooser is not restored.
        assertNull(recreate().getSupportFragmentManager().findFragmentByTag(PhoneChooserDialog.class.getName()));
    }

    @Test
    public void searchingAndClearingWithoutContactsPermissionKeepsTheScreen() throws Exception {
        // READ_CONTACTS is not granted here, so every query on the provider throws
        // SecurityException.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        FragmentActivity activity = openDetail(ContactsFragment.class, null);
        ContactsFragment page = fragment(activity, ContactsFragment.class);
        EditText search = (EditText) activity.findViewById(R.id.et_search_input);
        search.setText("Bo");
        settle();
        activity.findViewById(R.id.btn_search_clear).performClick();
        settle();
        // The refused reads during search and clear must leave the activity running with an empty
        // list.
        assertFalse(activity.isFinishing());
        assertEquals(0, page.contactAdapter.getCount());
    }
}
