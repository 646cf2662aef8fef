/*
 * Checks the notice helpers: the remaining-time text keeps only its largest unit, and stored
 * timestamps expire after the default gap or after a gap the caller gives.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import support.AppTest;

public class NoticeUtilsTest extends AppTest {

    @Test
    public void remainingTimeShowsItsLargestUnit() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        // 2 h 5 min shows only "2 hours", and 125000 ms (2 min 5 s) shows only "2 min".
        assertEquals(c.getString(com.elmevik.ws.myapp.R.string.x_hour, 2), NoticeUtils.formatRemainingTime((2 * 3600 + 5 * 60) * 1000L, c));
        assertEquals(c.getString(com.elmevik.ws.myapp.R.string.x_min, 2), NoticeUtils.formatRemainingTime(125000L, c));
        assertEquals(c.getString(com.elmevik.ws.myapp.R.string.x_sec, 9), NoticeUtils.formatRemainingTime(9000L, c));
    }

    @Test
    public void gapGivenByTheCallerIsKept() {
        long now = System.currentTimeMillis();
        // The key holds a millisecond timestamp as text, here 13 hours ago.
        AppSettings.putString("k", String.valueOf(now - 13 * 3600000L));
        // At 13 hours old the plain check already counts the key as expired.
        assertTrue(NoticeUtils.isExpired("k"));
        // With a 24-hour gap (86400000 ms) the same value is not expired until it is 25 hours old.
        assertFalse(NoticeUtils.isExpiredWithType("k", 86400000));
        AppSettings.putString("k", String.valueOf(now - 25 * 3600000L));
        assertTrue(NoticeUtils.isExpiredWithType("k", 86400000));
    }
}
