/*
 * Tests the list of numbers that can be deleted. Each row's detail text depends on whether the
 * number is online and on its end time. Deleting asks for confirmation, sends the id and reloads
 * the list. The delete button is reached once by a real touch through the window, which is then
 * cancelled, and once by a direct click, which is confirmed.
 */
package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;
import java.util.Date;

import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import support.AppTest;

/** O7: the numbers that can be deleted, "last used" from the end time, delete and reload. */
public class DeleteNumberFragmentTest extends AppTest {

    static final long START = 1700000000000L;
    static final long END = 1710000000000L;

    @Test
    public void listShowsLastUseAndDeletesAfterConfirm() throws Exception {
        // n1 is offline with an end time and shows its last use; n2 is online; n3 is offline with
        // end time 0 and shows as never used.
        answerOk("/number/del/list", "[{\"id\":\"n1\",\"phone\":\"447900000001\",\"country\":\"UK\",\"online\":\"n\","
                + "\"startTime\":" + START + ",\"endTime\":" + END + "},"
                + "{\"id\":\"n2\",\"phone\":\"447900000002\",\"country\":\"UK\",\"online\":\"y\"},"
                + "{\"id\":\"n3\",\"phone\":\"447900000003\",\"country\":\"UK\",\"online\":\"n\",\"endTime\":0}]");
        answerOk("/number/del", "[]");
        SignIn.upAWhile();
        FragmentActivity a = openDetail(DeleteNumberFragment.class, null);
        DeleteNumberFragment f = fragment(a, DeleteNumberFragment.class);
        waitFor(() -> f.numberAdapter.getCount() == 3);
        ListView list = (ListView) a.findViewById(android.R.id.list);

        View unused = f.numberAdapter.getView(0, null, list);
        String lastUsed = App.requireInstance().getString(R.string.number_use_last, App.dateFormat.format(new Date(END)));
        assertEquals(lastUsed, ((TextView) unused.findViewById(R.id.tv_detail)).getText().toString());
        View using = f.numberAdapter.getView(1, null, list);
        assertEquals(App.requireInstance().getString(R.string.number_using), ((TextView) using.findViewById(R.id.tv_detail)).getText().toString());
        // A number in use cannot be deleted, so its delete button is disabled.
        assertFalse(using.findViewById(R.id.view_ok).isEnabled());
        View never = f.numberAdapter.getView(2, null, list);
        assertEquals(App.requireInstance().getString(R.string.number_unused), ((TextView) never.findViewById(R.id.tv_detail)).getText().toString());

        // a real tap on the shown row's delete button reaches it
        settle();
        // Uses the row the list has actually laid out, the first after the headers, so the touch
        // goes through real layout and hit testing.
        View delete = list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.view_ok);
        int[] at = new int[2];
        delete.getLocationInWindow(at);
        // The touch lands at the button's centre in window coordinates; a down followed by an up
        // 50 ms later makes a tap.
        float x = at[0] + delete.getWidth() / 2f, y = at[1] + delete.getHeight() / 2f;
        View window = a.getWindow().getDecorView();
        long t = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
        clickInDialog(App.requireInstance().getString(R.string.cancel));
        // Cancelling the confirmation sends no delete.
        assertTrue(backend.requests("/number/del").isEmpty());

        // 600 ms of main-looper time pass before the second delete tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        unused.findViewById(R.id.view_ok).performClick();
        settle();
        clickInDialog(App.requireInstance().getString(R.string.ok));
        // Confirming sends n1's id; the list then loads again, which makes a second list request.
        assertEquals("id=n1", waitForRequest("/number/del").query);
        waitFor(() -> backend.requests("/number/del/list").size() == 2);
    }
}
