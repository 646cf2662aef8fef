/*
 * Covers the settings screen and the currency and language screens it opens. beforeApp registers a
 * currency reply before the app starts, and waitForCurrency waits until App.currentMember is set
 * and uptime is past the early-load window. Tests check which entries show and which fragment each
 * opens, that a currency change is sent and the new currency kept in App and AppSettings, and that
 * saving offline only shows a toast. They also check that choosing a language stores it and
 * restarts the app through System.exit, which a temporary SecurityManager turns into an exception.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elmevik.ws.App;
import com.elmevik.ws.activitys.MainActivity;
import com.elmevik.ws.myapp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.security.Permission;

import app.util.AppSettings;
import backend.BackendServer;
import support.AppTest;

/** Settings: the entries, language (saved, then the app restarts) and currency. */
public class SettingActivityTest extends AppTest {

    /**
     * Registered before the app starts, since the currency is loaded during the app's own start,
     * before any test body runs.
     */
    @Override
    protected void beforeApp() throws IOException {
        // the app's start loads the current currency; showManage 1 shows the currency entry
        answerOk("/default/currency", "[{\"id\":\"1\",\"chineseName\":\"CNY\",\"englishName\":\"Yuan\",\"traditionalName\":\"TWD\",\"showManage\":1}]");
    }

    private void waitForCurrency() {
        waitFor(() -> App.currentMember != null);
        // Also moves uptime past the window in which screens drop loads, so the screens opened
        // next still fetch.
        SignIn.upAWhile();
    }

    @Test
    public void settingsOpenTheirScreensAndShowTheCurrency() throws Exception {
        waitForCurrency();
        App app = App.requireInstance();
        FragmentActivity settings = openDetail(SettingActivity.class, null);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btn_price_unit).getVisibility());
        assertEquals("accounts only when logged in", View.GONE, settings.findViewById(R.id.btn_account).getVisibility());
        // Accepts either the englishName or the chineseName of currency 1 inside the entry.
        assertTrue(findText(settings.findViewById(R.id.btn_price_unit), "Yuan") != null
                || findText(settings.findViewById(R.id.btn_price_unit), "CNY") != null);

        settings.findViewById(R.id.btn_language).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(LanguageActivity.class.getName(), next.getStringExtra("fragment_dst"));
        settings.findViewById(R.id.btn_price_unit).performClick();
        next = shadowOf(settings).getNextStartedActivity();
        assertEquals(CurrencyFragment.class.getName(), next.getStringExtra("fragment_dst"));

        // After signing in, a freshly opened settings screen shows the account entry.
        SignIn.signIn();
        settings = openDetail(SettingActivity.class, null);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btn_account).getVisibility());
        settings.findViewById(R.id.btn_account).performClick();
        next = shadowOf(settings).getNextStartedActivity();
        assertEquals(AccountSettingFragment.class.getName(), next.getStringExtra("fragment_dst"));
    }

    @Test
    public void currencyChangeIsSentAndTheNewCurrencyKept() throws Exception {
        waitForCurrency();
        answerOk("/sysCurrency/list", "[{\"currencyId\":\"1\",\"currencyName\":\"CNY\"},{\"currencyId\":\"2\",\"currencyName\":\"USD\"}]");
        answerOk("/account/currency/change", "[]");
        FragmentActivity page = openDetail(CurrencyFragment.class, null);
        ListView list = (ListView) page.findViewById(R.id.language_list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Registered after the list loads and before the choice, so the currency reloaded after
        // the change is id 2, Dollar, which the last asserts check.
        answerOk("/default/currency", "[{\"id\":\"2\",\"englishName\":\"Dollar\",\"showManage\":1}]");
        // Position 1 is currencyId 2, USD, in the list reply.
        list.performItemClick(null, 1, 1);
        page.findViewById(R.id.toolbar_menu).performClick();
        BackendServer.Request change = waitForRequest("/account/currency/change");
        assertTrue(change.query, change.query.contains("currencyId=2"));
        waitFor(() -> page.isFinishing());
        assertEquals("2", App.currentMember.getId());
        assertTrue(AppSettings.getCurrencyInfo().contains("Dollar"));
    }

    @Test
    public void currencySaveOfflineOnlyTells() throws Exception {
        waitForCurrency();
        FragmentActivity page = openDetail(CurrencyFragment.class, null);
        // Clears the active network so the save finds no connection; the menu must stay enabled
        // and no change request go out.
        shadowOf(((android.net.ConnectivityManager) page.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)))
                .setActiveNetworkInfo(null);
        page.findViewById(R.id.toolbar_menu).performClick();
        settle();
        assertEquals(page.getString(R.string.title_network_err), ShadowToast.getTextOfLatestToast());
        assertTrue(page.findViewById(R.id.toolbar_menu).isEnabled());
        assertTrue(backend.requests("/account/currency/change").isEmpty());
    }

    @Test
    public void languageIsStoredAndTheAppRestarted() throws Exception {
        FragmentActivity page = openDetail(LanguageActivity.class, null);
        ListView list = (ListView) page.findViewById(R.id.language_list);
        // Position 2 of the language list is expected to store en_us.
        list.performItemClick(null, 2, 2);
        SecurityManager before = System.getSecurityManager();
        // Save ends the process (System.exit); here the exit is stopped so the test can look on
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            page.findViewById(R.id.toolbar_menu).performClick();
            // Reached only if the click returns normally, meaning no exit was attempted.
            throw new AssertionError("the app was not restarted");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Restored in finally so later tests run without the exit block.
            System.setSecurityManager(before);
        }
        assertEquals("en_us", App.language);
        assertEquals("en_us", AppSettings.getLanguage());
        // The restart intent to MainActivity is recorded before the exit call throws.
        Intent main = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }
}
