/*
 * Checks MainActivity's tab host: the start tab and which of the four fragments is visible, tab
 * switching and the back key, and the start tab encoded in en_jump. It also checks that activity
 * results are routed to the tab encoded in their request code, and that the guide overlay is shown
 * on the first launch only. guide searches the window's view tree for that overlay.
 */
package com.elmevik.ws.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import app.ui.HomeFragment;
import app.ui.MineFragment;
import app.ui.NumberManagerFragment;
import app.ui2.DestinationFragment;
import support.AppTest;
import ui.guide.GuideOverlayView;

/** [S4] the main screen: four tabs, the start tab, results routed to their tab, the first-run guide. */
public class MainActivityTest extends AppTest {

    static final String ACCOUNT = "{\"accountId\":\"A7\",\"accessToken\":\"tok-7\",\"accountStatus\":\"valid\"}";

    /**
     * Depth-first search that returns the first GuideOverlayView found, or null when the tree has
     * none.
     */
    static GuideOverlayView guide(View v) {
        if (v instanceof GuideOverlayView) return (GuideOverlayView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                GuideOverlayView g = guide(((ViewGroup) v).getChildAt(i));
                if (g != null) return g;
            }
        }
        return null;
    }

    @Test
    public void startsOnHomeWithTheGuideOnceAndSwitchesTabs() throws Exception {
        MainActivity main = launch(MainActivity.class, new Intent());
        // Tab 0 is home and tab 3 is mine; only the current tab's fragment is left unhidden.
        assertEquals(0, main.currentTab);
        assertTrue(main.homeTab.isActivated());
        assertFalse(fragment(main, HomeFragment.class).isHidden());
        assertTrue(fragment(main, DestinationFragment.class).isHidden());
        assertTrue(fragment(main, NumberManagerFragment.class).isHidden());
        assertTrue(fragment(main, MineFragment.class).isHidden());
        assertNotNull(guide(main.getWindow().getDecorView()));

        main.mineTab.performClick();
        settle();
        assertEquals(3, main.currentTab);
        assertTrue(main.mineTab.isActivated());
        assertFalse(main.homeTab.isActivated());
        assertFalse(fragment(main, MineFragment.class).isHidden());
        assertTrue(fragment(main, HomeFragment.class).isHidden());
        // back goes home before it leaves
        main.onBackPressed();
        settle();
        assertEquals(0, main.currentTab);

        // A second launch shows no guide, so the first-run mark outlives the first activity.
        MainActivity again = launch(MainActivity.class, new Intent());
        assertNull(guide(again.getWindow().getDecorView()));
    }

    @Test
    public void startTabComesFromEnJump() throws Exception {
        // 16384 is 0x4000, whose bits 13-15 hold 2, so the number manager tab starts; 0x8000 holds
        // 4 there, one past the last tab.
        MainActivity main = launch(MainActivity.class, new Intent().putExtra("en_jump", 16384));
        assertEquals(2, main.currentTab);
        assertFalse(fragment(main, NumberManagerFragment.class).isHidden());
        // bits 13-15 naming a fifth tab wrap round to the first instead of failing
        MainActivity wrapped = launch(MainActivity.class, new Intent().putExtra("en_jump", 0x8000));
        assertEquals(0, wrapped.currentTab);
        assertFalse(fragment(wrapped, HomeFragment.class).isHidden());
    }

    @Test
    public void resultsGoToTheTabOfTheirRequestCode() throws Exception {
        MainActivity main = launch(MainActivity.class, new Intent());
        // logged out: the mine tab asks for a login with its own tab code
        main.findViewById(com.elmevik.ws.myapp.R.id.btn_user_info).performClick();
        ShadowActivity.IntentForResult forLogin = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), forLogin.intent.getComponent().getClassName());
        login(ACCOUNT);
        // The login result comes back under the request code the mine tab used, so tab 3 becomes
        // current.
        shadowOf(main).receiveResult(forLogin.intent, Activity.RESULT_OK, new Intent());
        settle();
        assertEquals(3, main.currentTab);
        // 0x2005 holds 1 in bits 13-15, so tab 1 becomes current; 0xA001 holds 5, which no tab
        // has.
        main.onActivityResult(0x2005, Activity.RESULT_OK, new Intent());
        settle();
        assertEquals(1, main.currentTab);
        // beyond the four tabs nothing is routed
        main.onActivityResult(0xA001, Activity.RESULT_OK, new Intent());
        settle();
        assertEquals(1, main.currentTab);
    }

    @Test
    public void mineTabOpensTheProfileWithItsJson() throws Exception {
        answerOk("/account/info/v2.4", "[{\"username\":\"Traveller\",\"profile\":{\"nickName\":\"Ann\"}}]");
        MainActivity main = launch(MainActivity.class, new Intent().putExtra("en_jump", 3));
        login(ACCOUNT);
        // the profile row loads the profile first, then opens it
        main.findViewById(com.elmevik.ws.myapp.R.id.btn_user_info).performClick();
        // The first tap only loads the profile; once userInfo is set, the second tap opens
        // DetailActivity with UserInfoFragment and the profile JSON under en_json.
        waitFor(() -> fragment(main, MineFragment.class).userInfo != null);
        main.findViewById(com.elmevik.ws.myapp.R.id.btn_user_info).performClick();
        Intent open = nextStarted(main);
        assertEquals(DetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(app.ui.UserInfoFragment.class.getName(), open.getStringExtra("fragment_dst"));
        assertTrue(open.getStringExtra("en_json").contains("\"nickName\":\"Ann\""));
    }
}
