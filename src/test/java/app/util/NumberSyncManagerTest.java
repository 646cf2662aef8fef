/*
 * Exercises the number sync after sign-in: fetching the used-numbers page, requesting per-slot
 * commands and operator parameters for it, and caching commands by card, type and position. It
 * also checks that repeated command failures refetch the page, that pending status rows are
 * uploaded by type and then deleted, and that a number can be deleted. Sign-in starts the page
 * fetch, so most tests register their replies first and then call signIn(). NumberSyncManager
 * keeps its caches in static fields, and each test resets them first.
 */
package app.util;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.xutils.x;

import java.util.List;

import app.ble.link.HexUtil;
import app.ble.link.StartEndFrameCodec;
import app.model.OperatorData;
import app.model.PendingUpload;
import backend.BackendServer;
import app.ui.SignedInBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** [B6] number and command sync against the backend stand-in. */
public class NumberSyncManagerTest extends SignedInBase {

    /** A used-numbers page: one card, one valid number at slot 3 whose operator must be written. */
    public static final String PAGE = "[{\"iccid\":\"" + SIM + "\",\"mac\":\"aa:bb:cc:dd:ee:ff\",\"pin\":\"1234\","
            + "\"validNumbers\":[{\"id\":\"n1\",\"cardNum\":\"" + SIM + "\",\"phone\":\"447900000001\","
            + "\"position\":3,\"writeFlag\":0,\"operatorId\":\"op7\"}]}]";

    /** A server command: the APDU in a start/end frame, as hex. */
    public static String command(byte[] apdu) {
        // The hex reply is the framed APDU, which the manager has to unframe before caching it.
        return HexUtil.bytesToHex(new StartEndFrameCodec().encode(apdu, false));
    }

    @Before
    public void clearCaches() {
        // Static caches survive between tests in the same JVM, so without clearing them one test's
        // cached commands or operators would satisfy the next test.
        NumberSyncManager.commandKeys.clear();
        NumberSyncManager.operatorIds.clear();
        // requestCounter is reset along with the caches, so every test starts counting from zero.
        NumberSyncManager.requestCounter = 0;
    }

    @Test
    public void loginFetchesPageThenCommandsPerPositionAndOperators() throws Exception {
        // The APDU bytes returned for the read request; only their round trip into the cache is
        // checked.
        byte[] select = {(byte) 0xF0, 0x01, (byte) 0xC0, 0x7D, 0x03};
        // Paths are given here without their leading slash, and the same reply answers every slot.
        answerOk("number/use/page", PAGE);
        answerOk("number/bluetooth/read", "[\"" + command(select) + "\"]");
        answerOk("number/bluetooth/change", "[\"" + command(new byte[]{(byte) 0xF1, 0x03}) + "\"]");
        answerOk("number/bluetooth/read/phone", "[\"" + command(new byte[]{(byte) 0xF2, 0x00}) + "\"]");
        answerOk("number/operator/param", "[{\"operatorId\":\"op7\",\"paramIndex\":\"1\",\"param\":\"AABB\"}]");

        // Signing in starts the page fetch that drives every request below.
        signIn();

        // Commands are fetched per slot asynchronously, so the test waits until all 16 change
        // requests are sent and the cache holds 33 keys before counting.
        waitFor(() -> backend.requests("/number/bluetooth/change").size() == 16
                && NumberSyncManager.commandKeys.size() == 33);
        // Each slot is read once, 16 reads in all, while the phone read is asked once for the
        // single card.
        assertEquals(16, backend.requests("/number/bluetooth/read").size());
        assertEquals(1, backend.requests("/number/bluetooth/read/phone").size());
        boolean slot3 = false;
        for (BackendServer.Request r : backend.requests("/number/bluetooth/read")) {
            // The valid number sits at position 3 on SIM, so one read must carry index=3 and the
            // card as batchNum.
            slot3 |= r.query.contains("index=3") && r.query.contains("batchNum=" + SIM);
        }
        assertTrue(slot3);
        // The page's operatorId op7 leads to one operator parameter request.
        BackendServer.Request op = waitForRequest("/number/operator/param");
        assertTrue(op.query, op.query.contains("operatorId=op7"));
        // Once its parameters arrive, op7 counts as a known operator.
        waitFor(() -> NumberSyncManager.isOperator("op7"));

        // the stored command is the APDU without its frame and escapes
        assertEquals(HexUtil.bytesToHexLog(select).replace(" ", ""),
                NumberSyncManager.getCommand(SIM, 5, 3).replace(" ", ""));
        // the page is kept under the key every screen reads
        assertTrue(AppSettings.getStringSafe("https://api.simcard.example/number/use/page?returnData=0").contains(SIM));
    }

    @Test
    public void commandMissStartsFetchAndFailuresRefetchThePage() throws Exception {
        answerOk("number/bluetooth/change", "[]");
        // Status 0 makes the page fetch fail, so any later page request can only come from the
        // refetch after failures.
        answer("number/use/page", "{\"status\":0,\"msg\":\"x\",\"results\":[]}");
        signIn();
        settle();
        // A cache miss returns null at once and starts a fetch for that type and index.
        assertNull(NumberSyncManager.getCommand(SIM, 4, 9));
        BackendServer.Request r = waitForRequest("/number/bluetooth/change");
        assertTrue(r.query.contains("index=9"));
        // a reply without a command is a failure; the third failure fetches the page again
        NumberSyncManager.getCommand(SIM, 4, 9);
        NumberSyncManager.getCommand(SIM, 4, 9);
        // Each of the three misses sends its own change request, so the count reaches 3.
        waitFor(() -> backend.requests("/number/bluetooth/change").size() == 3);
        // The page count reaches 2: one request at sign-in and one after the third failure.
        waitFor(() -> backend.requests("/number/use/page").size() == 2);
        // a type with no endpoint asks nothing
        NumberSyncManager.fetchCommand(SIM, 7, 1);
        settle();
        // The count stays at 3, which shows that type 7 sent nothing.
        assertEquals(3, backend.requests("/number/bluetooth/change").size());
    }

    @Test
    public void pageRefetchWithoutACardEndsWithoutError() throws Exception {
        answerOk("number/use/page", "[]");
        signIn();
        // The page URL whose log lines mark the end of the refetch.
        String url = "https://api.simhub.example/number/use/page?returnData=0";
        NumberSyncManager.fetchUsePage();
        // The handled reply is logged under "yyb.json", so the test waits for that line before it
        // checks for an error.
        waitFor(() -> ShadowLog.getLogsForTag("yyb.json").stream().anyMatch(l -> l.msg.startsWith(url)));
        // An empty result list must not be reported through the onError log.
        assertFalse(ShadowLog.getLogsForTag("App").stream().anyMatch(l -> l.msg.startsWith(url + ":---onError---")));
    }

    @Test
    public void syncWriteStatusSendsPendingRowsByTypeAndDeletesThem() throws Exception {
        answerOk("number/write/status/sync", "[]");
        answerOk("number/switch/status/sync", "[]");
        answerOk("number/current/sync", "[]");
        signIn();
        PendingUpload w = new PendingUpload();
        // Types 1, 2 and 3 each go to their own sync endpoint, and type 3 also carries a position
        // and a time.
        w.simId = SIM; w.id = "n1"; w.type = 1;
        PendingUpload s = new PendingUpload();
        s.simId = SIM; s.id = "n2"; s.type = 2;
        PendingUpload c = new PendingUpload();
        c.simId = SIM; c.id = "n3"; c.type = 3; c.pos = 3; c.time = 1000L;
        x.getDb(AppSettings.daoConfig).save(w);
        x.getDb(AppSettings.daoConfig).save(s);
        x.getDb(AppSettings.daoConfig).save(c);

        // One call sends every pending row of SIM, grouped by type.
        NumberSyncManager.syncWriteStatus(SIM);

        BackendServer.Request ws = waitForRequest("/number/write/status/sync");
        // Write rows are sent with the card number and their ids.
        assertTrue(ws.query, ws.query.contains("cardNum=" + SIM) && ws.query.contains("ids=n1"));
        BackendServer.Request ss = waitForRequest("/number/switch/status/sync");
        assertTrue(ss.query, ss.query.contains("ids=n2"));
        BackendServer.Request cs = waitForRequest("/number/current/sync");
        // The current-number row is sent with its position.
        assertTrue(cs.query, cs.query.contains("position=3"));
        // Rows are deleted after their upload succeeds, so the table ends empty; a null result
        // also counts as empty.
        waitFor(() -> {
            List<PendingUpload> left = x.getDb(AppSettings.daoConfig).findAll(PendingUpload.class);
            return left == null || left.isEmpty();
        });
    }

    @Test
    public void writeStatusSyncKeepsTheRowsOfAnotherCard() throws Exception {
        answerOk("number/write/status/sync", "[]");
        signIn();
        keepsOtherCardRow(PendingUpload.TYPE_NUMBER_WRITE);
    }

    @Test
    public void switchStatusSyncKeepsTheRowsOfAnotherCard() throws Exception {
        answerOk("number/switch/status/sync", "[]");
        signIn();
        keepsOtherCardRow(PendingUpload.TYPE_NUMBER_CHANGE);
    }

    /** Syncs SIM with one row of the type for SIM and one for another card; only SIM's row goes. */
    private void keepsOtherCardRow(int type) throws Exception {
        PendingUpload mine = new PendingUpload();
        mine.simId = SIM; mine.id = "n1"; mine.type = type;
        PendingUpload other = new PendingUpload();
        // The other card's row has the same type, so only the card filter can keep it.
        other.simId = "89009"; other.id = "n9"; other.type = type;
        x.getDb(AppSettings.daoConfig).save(mine);
        x.getDb(AppSettings.daoConfig).save(other);

        NumberSyncManager.syncWriteStatus(SIM);

        // Once n1 is gone the sync has finished, and only then is the table counted.
        waitFor(() -> x.getDb(AppSettings.daoConfig).selector(PendingUpload.class).where("id", "==", "n1").findFirst() == null);
        List<PendingUpload> left = x.getDb(AppSettings.daoConfig).findAll(PendingUpload.class);
        assertEquals(1, left.size());
        // The row that survives must be the other card's.
        assertEquals("89009", left.get(0).simId);
    }

    @Test
    public void deleteNumberPostsTheBatch() throws Exception {
        answerOk("number/del", "[]");
        signIn();
        // An empty callback is enough, since only the request is checked.
        NumberSyncManager.deleteNumber("n5", new app.base.JsonCallback(null, "del") {
        });
        // The id to delete goes into the query as id.
        assertTrue(waitForRequest("/number/del").query.contains("id=n5"));
    }
}
