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
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AppTimeClock.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTest {

    protected BackendServer backend;
    protected File data;

    @Before
    public void startBackend() throws IOException {
        data = Files.createTempDirectory("backend").toFile();
        backend = new BackendServer(data, null);
        System.setProperty("backend.url", backend.start(0));
        // a fresh process: the app's static caches do not outlive the test that filled them
        app.util.PrefsCache.instance = null;
        app.util.PrefsCache.userInstance = null;
        com.elmevik.ws.App.currentMember = null;
        // FileProvider keeps the roots of the first test's folders (each test has its own)
        try {
            java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        beforeApp();
        RuntimeEnvironment.getApplication();
    }

    /** Runs before the application is created: answers the app's start already needs go here. */
    protected void beforeApp() throws IOException {
    }

    @After
    public void stopBackend() {
        AppTimeClock.endRun();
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

    /** The controller of the activity launched last, which recreate() recreates. */
    protected ActivityController<? extends Activity> launched;

    /** Recreates the activity launched last, as a rotation does, and returns the new one. */
    protected FragmentActivity recreate() {
        launched.recreate();
        settle();
        return (FragmentActivity) launched.get();
    }

    protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        launched = controller;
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

    /** Logs in as the app does after a login answer: the account (JSON as the backend sends it) is persisted. */
    protected void login(String accountJson) {
        persistLogin(accountJson);
        settle();
    }

    /** App.persistAccount with the account (JSON as the backend sends it), once the app's start is done with the saved one. */
    public static com.elmevik.ws.App persistLogin(String accountJson) {
        com.elmevik.ws.App app = com.elmevik.ws.App.requireInstance();
        try {
            // The app's start reads the saved account on this executor (and, with none, logs
            // out): let it finish first, as it has on a device by the time a user logs in.
            com.elmevik.ws.App.singleExecutor.submit(() -> { }).get(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        app.persistAccount(app.getGson().fromJson(accountJson, app.model.UserAccount.class));
        return app;
    }

    /** Clicks the first view showing exactly this text in the latest dialog (a list row as its list's item). */
    protected void clickInDialog(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog == null) throw new AssertionError("no dialog");
        android.view.View view = findText(dialog.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no \"" + text + "\" in the latest dialog");
        if (view.getParent() instanceof android.widget.AdapterView) {
            // a list row: clicked as its list's item
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        settle();
    }

    /** The first view under root that shows exactly this text, or null. */
    protected android.view.View findText(android.view.View root, String text) {
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
