/*
 * Checks BleClient's scan lifecycle and its handling of a null APDU, moving time forward by idling
 * Robolectric's main looper. Each listener callback is recorded as a plain word in events, so the
 * expected order can be asserted as the text of one list.
 */
package app.ble.link;

import android.app.Application;

import com.inuker.bluetooth.library.search.SearchResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BleClientTest {

    public BleClient client;
    public List<String> events = new ArrayList<>();

    public ScanListener listener = new ScanListener() {
        @Override
        public void onSearchStarted() {
            events.add("started");
        }

        @Override
        public void onDeviceFound(SearchResult device) {
            events.add("found");
        }

        @Override
        public void onSearchStopped() {
            events.add("stopped");
        }

        @Override
        public void onSearchCanceled() {
            events.add("canceled");
        }
    };

    @Before
    public void setUp() {
        // BleClient.instance is static, so clearing it before getInstance keeps one test's client
        // and its pending scan rounds out of the next test.
        BleClient.instance = null;
        client = BleClient.getInstance(RuntimeEnvironment.getApplication());
    }

    public static void runFor(long millis) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void searchThatRunsOutEndsWithStopped() {
        client.startSearch(listener);
        runFor(2000);
        // the caller's listener joins for the second, 13 s round
        assertEquals("[started]", events.toString());
        // After 2 s plus 13 s the round has run out on its own, and the listener sees stopped
        // rather than canceled.
        runFor(13000);
        assertEquals("[started, stopped]", events.toString());
    }

    @Test
    public void searchStoppedByCallerEndsWithCanceled() {
        client.startSearch(listener);
        runFor(2500);
        // Stopping at 2.5 s, inside the caller's round, must give canceled; idling 15 s more
        // checks that no stopped follows it.
        client.stopScan();
        runFor(15000);
        assertEquals("[started, canceled]", events.toString());
    }

    @Test
    public void nullApduIsReportedOnce() {
        final List<CommandCallback.CommandResult> results = new ArrayList<>();
        // With no APDU, sendApdu returns false and calls the callback exactly once, with null as
        // the result.
        boolean sent = client.sendApdu("AA:BB:CC:DD:EE:FF", null, new CommandCallback() {
            @Override
            public void onResult(CommandResult result) {
                results.add(result);
            }
        });
        assertFalse(sent);
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }
}
