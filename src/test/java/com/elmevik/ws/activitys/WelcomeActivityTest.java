/*
 * Runs the splash with consent given and an empty version answer, to see which screen it leads to
 * given the installed versionName and the stored sp_first_run value. It then drives the guide
 * pager to its last page and on to the main screen. The version code passed as en_id (2000 for
 * 2.0, 2300 for 2.3) decides whether the guide has any pages to show.
 */
package com.elmevik.ws.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import com.base.widget.ViewPager;
import com.elmevik.ws.myapp.R;

import app.util.AppSettings;
import support.AppTest;

/** [S3] the guide pages a newer major version shows once, then the main screen. */
public class WelcomeActivityTest extends AppTest {

    /**
     * Overrides the versionName Robolectric reports for this package, so the splash sees an
     * installed version other than the manifest's.
     */
    void installedVersion(String name) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg).versionName = name;
    }

    /**
     * Shared start: consent is preset to 1 so the version check runs, and three seconds of looper
     * time let the splash start its next screen, whose intent is returned.
     */
    Intent splashLeadsTo() throws Exception {
        AppSettings.setUserPrivacy(1);
        answerOk("/check/version", "[]");
        SplashActivity splash = launch(SplashActivity.class, new Intent());
        waitForRequest("/check/version");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return nextStarted(splash);
    }

    @Test
    public void newerVersionShowsTheGuidePagesThenMain() throws Exception {
        // the version the manifest installs, on a first run
        Intent next = splashLeadsTo();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2000, next.getIntExtra("en_id", 0));
        // The splash records the manifest's 2.0 as the version already run.
        assertEquals("2.0", AppSettings.getString("sp_first_run"));

        WelcomeActivity welcome = launch(WelcomeActivity.class, next);
        ViewPager pager = welcome.findViewById(R.id.view_pager);
        // The guide has four pages. After jumping to the last one, the child with a click listener
        // is the one that leads on.
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(3, false);
        settle();
        View last = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).hasOnClickListeners()) last = pager.getChildAt(i);
        }
        assertNotNull(last);
        last.performClick();
        Intent main = nextStarted(welcome);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(2000, main.getIntExtra("en_id", 0));
        // MainActivity receives a CHECK_UPDATE extra, which the splash had set to false for the
        // guide.
        assertTrue(main.hasExtra("CHECK_UPDATE"));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void laterStartsGoStraightToMain() throws Exception {
        // With the stored first-run version equal to the installed 2.3, the splash skips the guide
        // and passes en_id as 0.
        installedVersion("2.3");
        AppSettings.putString("sp_first_run", "2.3");
        Intent next = splashLeadsTo();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("en_id", -1));
        // a code without pages passes straight on
        WelcomeActivity welcome = launch(WelcomeActivity.class, new Intent().putExtra("en_id", 2300));
        assertEquals(MainActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }
}
