package support;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's clock, except for the waits of App's own background tasks (a Runnable of App that
 * calls SystemClock.sleep itself, as the tamper reaction after a login does): Robolectric would
 * let such a sleep jump the app's clock at once, so the whole reaction would run within
 * milliseconds. Here the task waits until the app's time, driven by the test, has passed, as on a
 * device; when the test ends the waiting task is stopped with the app. Everything else sleeps as
 * Robolectric has it.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class AppTimeClock extends ShadowPausedSystemClock {

    static volatile int run;

    @Implementation
    protected static void sleep(long millis) {
        if (Looper.myLooper() != Looper.getMainLooper() && calledFromAppTask()) {
            int started = run;
            long end = SystemClock.uptimeMillis() + millis;
            while (SystemClock.uptimeMillis() < end) {
                if (run != started) {
                    throw new IllegalStateException("the test that started this task has ended");
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            return;
        }
        ShadowPausedSystemClock.sleep(millis);
    }

    private static boolean calledFromAppTask() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for (int i = 0; i < stack.length - 1; i++) {
            if (stack[i].getClassName().equals("android.os.SystemClock") && stack[i].getMethodName().equals("sleep")) {
                StackTraceElement caller = stack[i + 1];
                return caller.getClassName().startsWith("com.elmevik.ws.App$") && caller.getMethodName().equals("run");
            }
        }
        return false;
    }

    /** Called when a test ends: tasks still waiting stop. */
    static void endRun() {
        run++;
    }
}
