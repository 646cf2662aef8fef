/*
 * Checks the SMS list and detail pages against a stubbed list. The message bodies are encrypted
 * with AES-CBC under the key set on VoipManager and its IV. The first test loads four messages
 * from two numbers. It checks that the list shows one row per number with the newest text and an
 * unread flag. It then opens one number's detail, checks that messages within one minute share a
 * group, and checks that opening marks that number read. The second test shows that a failed list
 * response keeps what SmsRecord already stored.
 */
package app.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmevik.ws.myapp.R;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.telephone.model.SmsRecord;
import app.voip.VoipManager;
import support.AppTest;

/** V4: SMS conversations from the call service, merged by minute, read state per number. */
public class SmsListFragmentTest extends AppTest {

    private static final String KEY = "0123456789abcdef";

    /**
     * Encrypts the way the page expects to decrypt: AES-CBC with PKCS5 padding under KEY and
     * VoipManager's IV, then Base64 without line breaks.
     */
    private String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(VoipManager.cipherIv.getBytes(StandardCharsets.UTF_8)));
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    private String sms(String phone, String date, String text) throws Exception {
        // Builds one list entry as JSON; only the content is encrypted, while the number and date
        // stay plain.
        return "{\"contactsPhone\":\"" + phone + "\",\"date\":\"" + date + "\",\"content\":\"" + encrypt(text) + "\"}";
    }

    @Test
    public void listsConversationsAndDetailGroupsByMinuteAndMarksRead() throws Exception {
        // The key the auth SDK hands over at login (AuthPrefs -> VoipManager.cipherKey).
        VoipManager.cipherKey = KEY;
        // Three messages share one number and one belongs to another; two of the first three are
        // 35 seconds apart within the same minute.
        answerOk("/phoneTrusted/sms/list", "[" + sms("13800000001", "2026-01-05 10:00:05", "first")
                + "," + sms("13800000001", "2026-01-05 10:00:40", "second")
                + "," + sms("13800000001", "2026-01-05 11:30:00", "later")
                + "," + sms("13900000002", "2026-01-04 09:00:00", "other") + "]");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        FragmentActivity activity = openDetail(SmsListFragment.class, null);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Two rows, one per contact number rather than one per message.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // All four fetched messages are stored as unread before any conversation is opened.
        assertEquals(4, SmsRecord.getUnreadCount());

        // Row 0 is the conversation with the newest message, so its shown text is "later".
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("later", ((TextView) newest.findViewById(R.id.tv_content)).getText().toString());
        assertEquals(View.VISIBLE, newest.findViewById(R.id.iv_flag).getVisibility());

        list.performItemClick(newest, 0, 0);
        Intent detail = nextStarted(activity);
        assertEquals(SmsDetailFragment.class.getName(), detail.getStringExtra("fragment_dst"));
        // The detail page is keyed by the contact number, passed as en_id.
        assertEquals("13800000001", detail.getStringExtra("en_id"));

        // Starts the host activity class named in the intent, as the system would.
        FragmentActivity second = launch((Class<FragmentActivity>) Class.forName(detail.getComponent().getClassName()), detail);
        ExpandableListView groups = (ExpandableListView) second.findViewById(R.id.list_expandale);
        ExpandableListAdapter adapter = groups.getExpandableListAdapter();
        // The two messages in the same minute form one group and the later message forms its own,
        // giving two groups.
        assertEquals(2, adapter.getGroupCount());
        assertEquals(2, adapter.getChildrenCount(0));
        assertEquals(1, adapter.getChildrenCount(1));
        // Group 0 is the earlier minute, so groups run oldest first and its heading shows that
        // minute.
        TextView head = (TextView) adapter.getGroupView(0, true, null, groups).findViewById(R.id.tv_sms_time);
        assertEquals("2026/01/05 10:00", head.getText().toString());
        // Children keep time order inside a group: index 1 is the later of the two, "second".
        TextView body = (TextView) adapter.getChildView(0, 1, false, null, groups).findViewById(R.id.content);
        assertEquals("second", body.getText().toString());
        // Opening the detail marked that number's three messages read: 4 - 3 = 1.
        assertEquals("only the other number stays unread", 1, SmsRecord.getUnreadCount());
    }

    @Test
    public void failedListKeepsTheStoredConversations() throws Exception {
        // Stored directly before the page opens, so the list has something to fall back on.
        SmsRecord.saveSms("13700000003", 1000L, "kept");
        // Status 0 makes this a failure response, unlike answerOk.
        answer("/phoneTrusted/sms/list", "{\"status\":0,\"msg\":\"fail\"}");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        FragmentActivity activity = openDetail(SmsListFragment.class, null);
        waitForRequest("/phoneTrusted/sms/list");
        settle();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The failed fetch neither clears nor adds rows, so only the stored conversation shows.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_content))
                .getText().toString().equals("kept"));
    }
}
