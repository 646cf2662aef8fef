package com.elmevik.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.os.Looper;

import java.io.IOException;
import java.net.URLDecoder;
import java.time.Duration;

import app.model.UserAccount;
import app.util.AppSettings;
import backend.BackendServer;
import support.AppTest;

/** [S1] App start and [S9] the login's device-info upload with the signature check behind it. */
public class AppStartTest extends AppTest {

    static final String ACCOUNT = "{\"accountId\":\"A100\",\"accessToken\":\"tok-1\",\"nickname\":\"Ann\",\"accountStatus\":\"valid\"}";

    @Override
    protected void beforeApp() throws IOException {
        answerOk("/default/currency", "[{\"id\":\"7\",\"englishName\":\"Euro\",\"showManage\":1}]");
    }

    /** Advances app time second by second, giving the app's background tasks real time to follow. */
    void advanceSeconds(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(i < 15 ? 30 : 1);
        }
    }

    @Test
    public void startLoadsVersionChannelAndCurrency() throws Exception {
        App app = App.requireInstance();
        waitFor(() -> App.currentMember != null);
        assertEquals("7", app.getCurrencyId());
        assertTrue(AppSettings.getCurrencyInfo().contains("Euro"));
        assertEquals("currencyId=0", backend.requests("/default/currency").get(0).query);
        assertEquals("official", App.channel);
        assertNotNull(App.versionCode);
        assertTrue(App.deviceSummary.endsWith("#v" + App.versionCode));
        assertNull(app.getAccount());
        assertEquals("yyyy-MM-dd", App.dateFormat.toPattern());
    }

    @Test
    public void loginUploadsDeviceInfoOnceAndTheSignatureCheckStaysInForce() throws Exception {
        App app = App.requireInstance();
        waitFor(() -> App.currentMember != null);
        login(ACCOUNT);
        BackendServer.Request upload = waitForRequest("/hand/device/info");
        String params = URLDecoder.decode(upload.query.substring("params=".length()), "UTF-8");
        assertTrue(params, params.contains("A100"));
        // no digest a test build matches: the device is reported as tampered
        assertTrue(params, params.contains(".hacker"));
        assertEquals("A100", app.getAccount().getAccountId());
        // the same account again is no new login: nothing more is uploaded
        app.persistAccount(app.getGson().fromJson(ACCOUNT, UserAccount.class));
        settle();
        assertEquals(1, backend.requests("/hand/device/info").size());
        // the reaction follows app time: flags after 11 s, the instance goes after 41 s at the least
        advanceSeconds(12);
        waitFor(() -> App.requestFlags == 0xffff);
        assertSame(app, App.getInstance());
        advanceSeconds(20 * 60);
        waitFor(() -> App.getInstance() == null);
    }
}
