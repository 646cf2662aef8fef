/*
 * Checks that a connectivity broadcast is acted on only after a login. A pending log entry and a
 * saved number-write record are seeded first. While logged out, a broadcast must send nothing and
 * find no matching receiver. After login, the app's own receiver must resend the log to /writelog
 * and sync the write status for that card.
 */
package com.elmevik.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.xutils.x;

import java.net.URLDecoder;

import app.common.Logger;
import app.model.PendingUpload;
import app.util.AppSettings;
import support.AppTest;

/** [S7] the network comes back: pending logs are sent again and the SIM write status is synced. */
public class NetStatusReceiverTest extends AppTest {

    static final String ACCOUNT = "{\"accountId\":\"A5\",\"accessToken\":\"tok-5\",\"accountStatus\":\"valid\"}";

    /**
     * Matches a registered receiver only if it is a NetStatusReceiver, is the very object held in
     * app.receiver, and has a filter with the connectivity action; a different instance with the
     * same filter does not count.
     */
    static boolean listening(App app) {
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getBroadcastReceiver() instanceof NetStatusReceiver && w.getBroadcastReceiver() == app.receiver
                    && w.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) return true;
        }
        return false;
    }

    @Test
    public void networkBackAfterLoginResendsLogsAndSyncsWrites() throws Exception {
        App app = App.requireInstance();
        Logger.savePendingLog("lost entry");
        PendingUpload written = new PendingUpload();
        written.simId = "89001";
        written.id = "n5";
        written.type = PendingUpload.TYPE_NUMBER_WRITE;
        // Saved in the local database so the sync has a record to report; its simId and id make up
        // the expected query cardNum=89001&ids=n5.
        x.getDb(AppSettings.daoConfig).save(written);
        answerOk("/number/use/page", "[{\"iccid\":\"89001\",\"mac\":\"AA:BB\"}]");

        // logged out nobody listens
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertTrue(backend.requests("/writelog").isEmpty());
        assertFalse(listening(app));

        login(ACCOUNT);
        // registered by the app itself (a manifest receiver gets no connectivity news on API 24+)
        assertTrue(listening(app));
        // Waits until the number-use page answer is cached in settings under its full URL, so the
        // broadcast is sent only after the login-time loading has finished.
        waitFor(() -> !AppSettings.getStringSafe("https://api.simcard.example/number/use/page?returnData=0").isEmpty());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        String log = waitForRequest("/writelog").query;
        // The message is taken from just after "msg=" to the end of the query and URL-decoded, so
        // msg has to be the last parameter for this to read the whole entry.
        assertEquals("lost entry", URLDecoder.decode(log.substring(log.indexOf("msg=") + 4), "UTF-8"));
        assertEquals("cardNum=89001&ids=n5", waitForRequest("/number/write/status/sync").query);
    }
}
