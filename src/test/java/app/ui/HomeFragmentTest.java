/*
 * Robolectric tests for the home tab of MainActivity. openHome launches the activity, idles the
 * main looper for 300 ms and takes the first tab fragment. answerHome serves the menu, countries,
 * banners, opened-country count, card promotion and free package banner that the home screen
 * loads. The tests cover how that data is shown, the fall back to a cached menu when a request
 * fails, and where each menu code leads. They also cover menu items and banners that wait for
 * login and then resume, the display rules for bulletin dialogs, and the unread-message marker for
 * a signed-in user.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.elmevik.ws.activitys.MainActivity;
import com.elmevik.ws.activitys.WeatherActivity;
import com.elmevik.ws.activitys.LoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import app.model.Bulletin;
import app.model.MenuItem2;
import app.page.EbSipHomeFragment;
import app.util.AppSettings;
import support.AppTest;

public class HomeFragmentTest extends AppTest {

    /**
     * Three items: Buy needs no login, Top up needs login, and Rates is flagged new; their links
     * drive the routing checked below.
     */
    static final String MENU = "[{\"id\":1,\"type\":\"IN\",\"link\":\"buy\",\"menuName\":\"Buy\",\"needLogin\":0,\"newFlag\":0},"
            + "{\"id\":2,\"type\":\"IN\",\"link\":\"recharge\",\"menuName\":\"Top up\",\"needLogin\":1,\"newFlag\":0},"
            + "{\"id\":3,\"type\":\"IN\",\"link\":\"exchange\",\"menuName\":\"Rates\",\"needLogin\":0,\"newFlag\":1}]";

    /**
     * The 300 ms idle lets startup work posted to the main looper run before the fragment is
     * inspected.
     */
    private HomeFragment openHome() {
        MainActivity main = launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return (HomeFragment) main.tabFragments.get(0);
    }

    private void answerHome() throws Exception {
        answerOk("/menu/list", MENU);
        // France has openStatus n, so only Japan and Chile appear in the hot list, giving two
        // children.
        answerOk("/country/query", "[{\"id\":\"101\",\"countryName\":\"Japan\",\"openStatus\":\"y\"},"
                + "{\"id\":\"102\",\"countryName\":\"France\",\"openStatus\":\"n\"},{\"id\":\"103\",\"countryName\":\"Chile\",\"openStatus\":\"y\"}]");
        answerOk("/adv/index/roll/v2", "[{\"id\":1,\"title\":\"Japan\",\"imgUrl\":\"\",\"type\":{\"section\":\"COUNTRY\",\"type\":\"IN\",\"id\":\"101\",\"countryId\":\"101\",\"countryName\":\"Japan\"}}]");
        answerOk("/country/show", "[{\"openedCountryNum\":120}]");
        answerOk("/card/buy/info/v2.3", "[{\"showFlag\":true,\"title\":\"Travel SIM\",\"desc\":\"Many lands\",\"buyCount\":1280,\"link\":\"http://x.example/card\"}]");
        answerOk("/free/packages/banner", "[{\"receiveFlag\":\"y\"}]");
    }

    /**
     * Returns null for a null intent, so a missing start fails in assertEquals rather than with an
     * exception.
     */
    private String dst(Intent intent) {
        return intent == null ? null : intent.getStringExtra("fragment_dst");
    }

    @Test
    public void homeShowsMenuHotCountriesBannerCardAndBulletin() throws Exception {
        answerHome();
        // A bulletin with displayRule 1 is served, so it appears in a dialog once the home screen
        // loads.
        answerOk("/system/bulletin", "[{\"id\":\"b1\",\"title\":\"Notice one\",\"textContent\":\"Body\",\"bulletinType\":1,\"displayRule\":1}]");
        HomeFragment home = openHome();
        // Waits for the three menu items and for both the banner and country loads to finish.
        waitFor(() -> home.menuAdapter.getCount() == 3 && home.adLoaded && home.countryLoaded);
        waitFor(() -> home.cardTitle.getText().length() > 0 && home.openedCountView.getText().toString().contains("120"));
        assertEquals(2, home.hotListLayout.getChildCount());
        assertEquals("Travel SIM", home.cardTitle.getText().toString());
        assertEquals(1, home.advList.size());
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog notice = ShadowDialog.getLatestDialog();
        assertNotNull(findText(notice.getWindow().getDecorView(), "Notice one"));

        // a hot country opens its packages
        home.hotListLayout.getChildAt(0).performClick();
        // The first hot-country row, Japan with id 101, opens PackageDetailFragment3 with that
        // country's id and name.
        Intent next = nextStarted(home.getActivity());
        assertEquals(PackageDetailFragment3.class.getName(), dst(next));
        assertEquals("101", next.getStringExtra("en_country_id"));
        assertEquals("Japan", next.getStringExtra("en_country_name"));
    }

    @Test
    public void menuShownFromCacheWhenTheBackendFails() throws Exception {
        answerHome();
        HomeFragment first = openHome();
        waitFor(() -> first.menuAdapter.getCount() == 3);
        // Removing the answer file data/menu/list.json makes the backend fail the second
        // /menu/list request.
        assertTrue(new File(data, "menu/list.json").delete());
        HomeFragment second = openHome();
        waitFor(() -> backend.requests("/menu/list").size() == 2);
        settle();
        // menuLoaded stays false after the failed request, yet the adapter still holds the three
        // cached items in their order.
        assertFalse(second.menuLoaded);
        assertEquals(3, second.menuAdapter.getCount());
        assertEquals("recharge", second.menuAdapter.getItem(1).getLink());
    }

    @Test
    public void eachMenuCodeOpensItsScreen() throws Exception {
        // No answers are registered, because routing is driven directly through handleMenuClick.
        HomeFragment home = openHome();
        MainActivity main = (MainActivity) home.getActivity();
        // Pairs each menu link with the class name it must place in fragment_dst; Class.forName
        // then confirms the name is a real class.
        String[][] codes = {
                {"coupon", CouponListFragment.class.getName()}, {"recharge", RechargeFragment.class.getName()},
                {"buy", BuyGuideFragment.class.getName()}, {"msg", MessageListFragment.class.getName()},
                {"set", SettingActivity.class.getName()}, {"auth", AuthExpandFragment.class.getName()},
                {"bindm", BindMobileActivity2.class.getName()}, {"money", WalletHomeFragment.class.getName()},
                {"contact", ContactsFragment.class.getName()}, {"translate", TranslateFragment.class.getName()},
                {"wallet2", RechargeWalletFragment.class.getName()}, {"Exchange", ExchangeFragment.class.getName()},
                {"agreement", WebFragment.class.getName()}};
        for (String[] c : codes) {
            // Each link is wrapped as an IN menu item and clicked through handleMenuClick.
            home.handleMenuClick(new MenuItem2(false, "IN", c[0]));
            Intent next = nextStarted(main);
            // The link is the assertion message, naming the code that routed wrongly.
            assertEquals(c[0], c[1], dst(next));
            Class.forName(dst(next));
        }
        // weather starts WeatherActivity directly rather than through the fragment host.
        home.handleMenuClick(new MenuItem2(false, "IN", "weather"));
        assertEquals(WeatherActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        // An EX item treats its link as a page address and opens it in WebFragment under en_url.
        home.handleMenuClick(new MenuItem2(false, "EX", "http://pages.example/a"));
        Intent web = nextStarted(main);
        assertEquals(WebFragment.class.getName(), dst(web));
        assertEquals("http://pages.example/a", web.getStringExtra("en_url"));

        // dst and user switch MainActivity's tab to 1 and 3 instead of starting a screen; idling
        // the looper lets the switch complete.
        home.handleMenuClick(new MenuItem2(false, "IN", "dst"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, main.currentTab);
        home.handleMenuClick(new MenuItem2(false, "IN", "user"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, main.currentTab);

        // Unknown and empty links start nothing.
        home.handleMenuClick(new MenuItem2(false, "IN", "nosuch"));
        home.handleMenuClick(new MenuItem2(false, "IN", ""));
        assertNull(nextStarted(main));
    }

    @Test
    public void loginNeededMenuGoesToLoginWithItsPosition() throws Exception {
        answerOk("/menu/list", MENU);
        HomeFragment home = openHome();
        waitFor(() -> home.menuAdapter.getCount() == 3);
        MainActivity main = (MainActivity) home.getActivity();
        // The menu grid is the first page of gridPager; item 1 is Top up, which needs login.
        android.widget.GridView grid = (android.widget.GridView) home.gridPager.getChildAt(0);
        grid.performItemClick(null, 1, grid.getAdapter().getItemId(1));
        org.robolectric.shadows.ShadowActivity.IntentForResult loginStart = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), loginStart.intent.getComponent().getClassName());
        // Masking with 0xFFF keeps the low 12 bits of the request code, so the upper bits added
        // when a fragment starts an activity for result do not affect the check.
        assertEquals(0x81, loginStart.requestCode & 0xFFF);
        // an item without login opens at once
        grid.performItemClick(null, 2, grid.getAdapter().getItemId(2));
        assertEquals(ExchangeFragment.class.getName(), dst(nextStarted(main)));

        // back from a successful login the item the user chose opens
        waitForRequest("/default/currency"); // the app's start has read the saved account
        // login stores the account from this JSON before the login result is delivered.
        login("{\"accountId\":\"77\",\"username\":\"13800138000\",\"accountStatus\":\"valid\",\"accessToken\":\"t1\"}");
        // A RESULT_OK answer to the login request makes the home screen open the item chosen
        // earlier, Top up, which routes to RechargeFragment.
        shadowOf(main).receiveResult(loginStart.intent, android.app.Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RechargeFragment.class.getName(), dst(nextStarted(main)));
    }

    @Test
    public void bulletinShownOnceAndForcedOneAgainAfterTwelveHours() throws Exception {
        HomeFragment home = openHome();
        // Once uses displayRule 1 and Every uses displayRule 2; both have bulletinType 1.
        Bulletin once = new Bulletin();
        once.id = "n1";
        once.title = "Once";
        once.bulletinType = 1;
        once.displayRule = 1;
        Bulletin every = new Bulletin();
        every.id = "n2";
        every.title = "Every";
        every.bulletinType = 1;
        every.displayRule = 2;

        // The dialogs are chained: the first bulletin shows now, and the second only after the
        // first is dismissed and the looper idles.
        home.showBulletinDialogs(once, 0, every);
        Dialog d1 = ShadowDialog.getLatestDialog();
        assertNotNull(findText(d1.getWindow().getDecorView(), "Once"));
        d1.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d2 = ShadowDialog.getLatestDialog();
        assertNotNull(findText(d2.getWindow().getDecorView(), "Every"));
        d2.dismiss();

        // shown again: neither, the forced one is inside its 12 h gap
        home.showBulletinDialogs(once, 0, every);
        // No new dialog appears, so the latest one is still the dismissed Every dialog.
        assertEquals(d2, ShadowDialog.getLatestDialog());

        // 11 h later still not, 13 h later the forced one shows again
        AppSettings.putString("n2", String.valueOf(System.currentTimeMillis() - 11 * 3600000L));
        // The time Every was last shown is stored under its id n2 in milliseconds; backdating it
        // by 11 h keeps it inside the 12 h gap.
        home.showBulletinDialogs(every, 2, null);
        assertEquals(d2, ShadowDialog.getLatestDialog());
        AppSettings.putString("n2", String.valueOf(System.currentTimeMillis() - 13 * 3600000L));
        home.showBulletinDialogs(every, 2, null);
        // Backdated by 13 h, past the gap, so a new dialog is created and shown.
        assertTrue(ShadowDialog.getLatestDialog() != d2 && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void bannersOpenCountryPackagesOrAfterLoginThePageWithThePayHeaders() throws Exception {
        // Banner 0 targets country 101; banner 1 is of type ACT with a page address and sends the
        // user to login first.
        answerOk("/adv/index/roll/v2", "[{\"id\":1,\"title\":\"Japan\",\"type\":{\"section\":\"COUNTRY\",\"type\":\"IN\",\"id\":\"101\",\"countryId\":\"101\",\"countryName\":\"Japan\"}},"
                + "{\"id\":2,\"title\":\"Invite\",\"imgLinkUrl\":\"http://pages.example/invite\",\"type\":{\"type\":\"ACT\"}}]");
        HomeFragment home = openHome();
        MainActivity main = (MainActivity) home.getActivity();
        waitFor(() -> home.adLoaded);
        // The banner listener is invoked directly, by position.
        home.bannerLayout.onBannerItemClickListener.onItemClick(0);
        Intent next = nextStarted(main);
        assertEquals(PackageDetailFragment3.class.getName(), dst(next));
        assertEquals("101", next.getStringExtra("en_country_id"));
        assertEquals("Japan", next.getStringExtra("en_country_name"));

        home.bannerLayout.onBannerItemClickListener.onItemClick(1);
        org.robolectric.shadows.ShadowActivity.IntentForResult loginStart = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), loginStart.intent.getComponent().getClassName());
        // The banner's login start is checked under the same mask as the menu test's.
        assertEquals(0x41, loginStart.requestCode & 0xFFF);
        waitForRequest("/default/currency"); // the app's start has read the saved account
        login("{\"accountId\":\"77\",\"username\":\"13800138000\",\"accountStatus\":\"valid\",\"accessToken\":\"t1\"}");
        shadowOf(main).receiveResult(loginStart.intent, android.app.Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        // After login the page opens in WebFragment with a token and h_d_type=android appended to
        // its query, en_number 2 and en_select true.
        Intent web = nextStarted(main);
        assertEquals(WebFragment.class.getName(), dst(web));
        String url = web.getStringExtra("en_url");
        assertTrue(url, url.startsWith("http://pages.example/invite?") && url.contains("&token=") && url.contains("h_d_type=android"));
        assertEquals("2", web.getStringExtra("en_number"));
        assertTrue(web.getBooleanExtra("en_select", false));
    }

    @Test
    public void signedInHomeMarksUnreadMessagesAndOpensThem() throws Exception {
        // hasNoReadMessage true marks unread messages, which shows up as the menu button being
        // activated.
        answerOk("/account/info/v2.4", "[{\"username\":\"Traveller\",\"hasNoReadMessage\":true}]");
        waitForRequest("/default/currency"); // the app's start has read the saved account
        // Signing in before openHome makes the account info request carry a Token header.
        login("{\"accountId\":\"77\",\"username\":\"13800138000\",\"accountStatus\":\"valid\",\"accessToken\":\"t1\"}");
        HomeFragment home = openHome();
        waitFor(() -> home.menuButton.isActivated());
        assertTrue(backend.requests("/account/info/v2.4").get(0).headers.containsKey("Token"));
        // Tapping the marked button opens the message list.
        home.menuButton.performClick();
        assertEquals(MessageListFragment.class.getName(), dst(nextStarted(home.getActivity())));
    }
}
