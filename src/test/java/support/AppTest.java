package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Base of the tests that run the app as its users do: a backend stand-in on this machine answers
 * from a data folder the test fills, backend.url points the app at it before the application is
 * created, and screens are launched as the app's own openers launch them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTest {

    protected BackendServer backend;
    protected File data;

    @Before
    public void startBackend() throws IOException {
        data = Files.createTempDirectory("backend").toFile();
        backend = new BackendServer(data, null);
        System.setProperty("backend.url", backend.start(0));
        RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackend() {
        backend.stop();
        System.clearProperty("backend.url");
    }

    /** The backend answers the path (query ignored) with this JSON. */
    protected void answer(String path, String json) throws IOException {
        File file = new File(data, path + ".json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers the path with the backend's success envelope around the given results JSON. */
    protected void answerOk(String path, String resultsJson) throws IOException {
        answer(path, "{\"status\":1,\"msg\":\"ok\",\"results\":" + resultsJson + "}");
    }

    /** Runs the main looper, giving background requests real time, until the condition holds. */
    protected void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the backend has received a request whose path ends with the given path. */
    protected BackendServer.Request waitForRequest(final String path) {
        waitFor(() -> !backend.requests(path).isEmpty());
        return backend.requests(path).get(0);
    }

    /** Lets the main looper and background requests settle for a short real time. */
    protected void settle() {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        settle();
        return controller.get();
    }

    /** Opens a screen the way BaseFragment.startDetail does: DetailActivity with "fragment_dst". */
    protected FragmentActivity openDetail(Class<?> fragment, Bundle extras) throws ClassNotFoundException {
        Intent intent = new Intent();
        if (extras != null) intent.putExtras(extras);
        intent.putExtra("fragment_dst", fragment.getName());
        @SuppressWarnings("unchecked")
        Class<? extends FragmentActivity> detail = (Class<? extends FragmentActivity>)
                Class.forName("com.elmevik.ws.activitys.DetailActivity");
        intent.setClass(RuntimeEnvironment.getApplication(), detail);
        return launch(detail, intent);
    }

    /** The first fragment of the given class in the activity. */
    protected <F extends Fragment> F fragment(FragmentActivity activity, Class<F> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
        }
        throw new AssertionError("no " + cls.getName() + " in " + activity);
    }

    /** The next activity the app started from the given one, or null. */
    protected Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
