package app.ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.elmevik.ws.App;

import java.time.Duration;

/** Logged-in state for the account screens' tests, set up as the app does it. */
final class SignIn {

    static final String ACCOUNT = "{\"accountId\":\"77\",\"username\":\"89860012345678901234\",\"accountStatus\":\"valid\",\"accessToken\":\"t1\"}";

    private SignIn() {
    }

    /** Logs in as the app does with a login answer's account: App.persistAccount. */
    static App signIn() {
        upAWhile();
        return support.AppTest.persistLogin(ACCOUNT);
    }

    /** Screens drop loads within 500 ms of uptime 0; on a device the app has been up a while. */
    static void upAWhile() {
        if (SystemClock.uptimeMillis() < 600) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600 - SystemClock.uptimeMillis()));
        }
    }
}
