package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/**
 * The start command: runs the app the way its users start it, under Robolectric, against the
 * backend stand-in (stubs/backend/BackendServer) serving the data folder given on the command line.
 * <pre>
 *   mvn -B test -Dtest=StartApp -Dstart.data=docs/sample-data [-Dstart.screen=CLASS]
 *       [-Dstart.extras="key=value;key2=int:3;key3=long:4;key4=bool:true"] [-Dstart.out=target/start.png]
 * </pre>
 * Without start.screen it launches the manifest's launcher activity (resolved from the MAIN/LAUNCHER
 * intent); start.screen names an activity, or a fragment that is opened in DetailActivity with
 * "fragment_dst", as the app's own BaseFragment.startDetail does; start.extras become the intent's
 * extras. App time is advanced past the splash delay, activities the app starts are launched in
 * turn, and then the foreground activity, its fragments, the visible texts, the showing dialogs and
 * the backend requests are printed and a PNG screenshot is written to start.out. It adds nothing to
 * what the app does. App classes are reached by name only, so this class compiles on its own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
// The backend setting has to be in place before the Application is created, so the application is
// created on first use, after the backend stand-in has started.
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartApp {

    private static final String DETAIL_ACTIVITY = "com.elmevik.ws.activitys.DetailActivity";
    private static final String LOG_FILE = "target/start-requests.log";
    /** App time each screen is given: the splash waits 3 s, plus some. */
    private static final long SCREEN_MILLIS = 4000;
    private static final long STEP_MILLIS = 100;
    /** Real time per step, for the backend and background threads to answer. */
    private static final long STEP_REAL_MILLIS = 20;
    private static final int MAX_SCREENS = 10;

    private BackendServer backend;

    @Test
    public void start() throws Exception {
        String data = System.getProperty("start.data");
        if (data == null || data.trim().isEmpty()) {
            throw new IllegalStateException("start.data is not set: give the data folder, e.g. -Dstart.data=docs/sample-data");
        }
        if (!new File(data).isDirectory()) {
            throw new IllegalStateException("start.data is not a folder: " + new File(data).getAbsolutePath());
        }
        File log = new File(LOG_FILE);
        if (log.getAbsoluteFile().getParentFile() != null) log.getAbsoluteFile().getParentFile().mkdirs();
        log.delete();
        backend = new BackendServer(new File(data), log);
        String previous = System.setProperty("backend.url", backend.start(0));
        try {
            run();
        } finally {
            printRequests();
            backend.stop();
            if (previous == null) {
                System.clearProperty("backend.url");
            } else {
                System.setProperty("backend.url", previous);
            }
        }
    }

    private void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("== start: backend " + System.getProperty("backend.url") + " on "
                + new File(System.getProperty("start.data")).getAbsolutePath());
        System.out.println("application: " + app.getClass().getName());

        // App time moves past a device's start first: BaseFragment.refreshData drops a load within
        // 500 ms of uptime, which a device never has.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        Intent intent = firstIntent(app);
        ActivityController<? extends Activity> current = launch(intent);
        advance();
        for (int screens = 1; screens < MAX_SCREENS; screens++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) break;
            String name = activityName(app, next);
            if (name == null) {
                System.out.println("started, not an activity of the app: " + next);
                continue;
            }
            ActivityController<? extends Activity> previous = current;
            previous.pause();
            current = launch(next);
            if (previous.get().isFinishing()) {
                previous.stop().destroy();
            } else {
                previous.stop();
            }
            advance();
        }
        print(current.get());
    }

    /** The launcher intent, or the intent for start.screen with start.extras. */
    private Intent firstIntent(Application app) throws ClassNotFoundException {
        String screen = System.getProperty("start.screen", "").trim();
        Intent intent;
        if (screen.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
            if (found.isEmpty()) {
                throw new IllegalStateException("the manifest names no MAIN/LAUNCHER activity");
            }
            intent = main.setPackage(null)
                    .setClassName(app.getPackageName(), found.get(0).activityInfo.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        } else {
            Class<?> cls = Class.forName(screen);
            if (Activity.class.isAssignableFrom(cls)) {
                intent = new Intent().setClassName(app.getPackageName(), cls.getName());
            } else {
                intent = new Intent().setClassName(app.getPackageName(), DETAIL_ACTIVITY);
                intent.putExtra("fragment_dst", cls.getName());
            }
        }
        String extras = System.getProperty("start.extras", "");
        for (String pair : extras.split(";")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String key = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1);
            if (value.startsWith("int:")) {
                intent.putExtra(key, Integer.parseInt(value.substring(4).trim()));
            } else if (value.startsWith("long:")) {
                intent.putExtra(key, Long.parseLong(value.substring(5).trim()));
            } else if (value.startsWith("bool:")) {
                intent.putExtra(key, Boolean.parseBoolean(value.substring(5).trim()));
            } else {
                intent.putExtra(key, value);
            }
        }
        return intent;
    }

    /** The class name of the activity an intent opens, or null when it is not one of the app's. */
    private String activityName(Application app, Intent intent) {
        if (intent.getComponent() != null) return intent.getComponent().getClassName();
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) return null;
        return info.activityInfo.name;
    }

    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        String name = activityName(app, intent);
        System.out.println("launch: " + name + " " + intent);
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Lets the main looper run while app time moves on, giving the backend real time to answer. */
    private void advance() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long t = 0; t < SCREEN_MILLIS; t += STEP_MILLIS) {
            looper.idle();
            Thread.sleep(STEP_REAL_MILLIS);
            looper.idleFor(STEP_MILLIS, TimeUnit.MILLISECONDS);
        }
        // Settle: run what arrives until the backend has been quiet for a while (at most 5 s).
        int seen = -1;
        for (int quiet = 0, rounds = 0; quiet < 5 && rounds < 100; rounds++) {
            Thread.sleep(50);
            looper.idle();
            int now = backend.requests().size();
            quiet = now == seen ? quiet + 1 : 0;
            seen = now;
        }
    }

    private void print(Activity activity) throws Exception {
        System.out.println("== foreground activity: " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        if (activity instanceof FragmentActivity) {
            System.out.println("== fragments:");
            printFragments(((FragmentActivity) activity).getSupportFragmentManager(), "  ");
        }
        System.out.println("== visible texts:");
        printTexts(activity.getWindow().getDecorView(), "  ");
        System.out.println("== showing dialogs:");
        for (Dialog dialog : showingDialogs(activity)) {
            System.out.println("  " + dialog.getClass().getName());
            printTexts(dialog.getWindow().getDecorView(), "    ");
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("== toasts shown: " + ShadowToast.shownToastCount() + ", latest: "
                    + ShadowToast.getTextOfLatestToast());
        }
        writeScreenshot(activity);
    }

    /**
     * Dialogs still showing over the given activity, in the order they were shown: a dialog's
     * window carries the token of the activity it belongs to, so those of activities left behind
     * are not on the screen.
     */
    private static List<Dialog> showingDialogs(Activity activity) {
        Object token = activity.getWindow().getAttributes().token;
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing() || dialog.getWindow() == null) continue;
            Object own = dialog.getWindow().getAttributes().token;
            if (own != null && own != token) continue;
            showing.add(dialog);
        }
        return showing;
    }

    private void printFragments(FragmentManager manager, String indent) {
        List<Fragment> fragments = manager.getFragments();
        for (Fragment f : fragments) {
            if (f == null) continue;
            System.out.println(indent + f.getClass().getName()
                    + (f.getTag() != null ? " tag=" + f.getTag() : "")
                    + (f.isVisible() ? " visible" : f.isHidden() ? " hidden" : " not visible"));
            if (f.isAdded()) printFragments(f.getChildFragmentManager(), indent + "  ");
        }
    }

    private void printTexts(View view, String indent) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String text = tv.getText() == null ? "" : tv.getText().toString();
            String label = view.getClass().getSimpleName() + idName(view);
            if (!text.trim().isEmpty()) {
                System.out.println(indent + label + ": " + text.replace("\n", "\\n"));
            } else if (tv instanceof EditText && tv.getHint() != null && tv.getHint().length() > 0) {
                System.out.println(indent + label + " hint: " + tv.getHint().toString().replace("\n", "\\n"));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) return "";
        try {
            return "#" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * Screenshot of the screen: the activity's decor view, then each showing dialog's window drawn
     * over it where its window attributes place it (dimmed behind when the window asks for it).
     */
    private void writeScreenshot(Activity activity) throws IOException {
        File out = new File(System.getProperty("start.out", "target/start.png"));
        if (out.getAbsoluteFile().getParentFile() != null) out.getAbsoluteFile().getParentFile().mkdirs();
        View decor = activity.getWindow().getDecorView();
        int width = Math.max(1, decor.getWidth());
        int height = Math.max(1, decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : showingDialogs(activity)) {
            View view = dialog.getWindow().getDecorView();
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            }
            Rect place = new Rect();
            Gravity.apply(lp.gravity == 0 ? Gravity.CENTER : lp.gravity, view.getWidth(), view.getHeight(),
                    new Rect(0, 0, width, height), lp.x, lp.y, place);
            int saved = canvas.save();
            canvas.translate(place.left, place.top);
            view.draw(canvas);
            canvas.restoreToCount(saved);
        }
        try (OutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== screenshot: " + out.getAbsolutePath() + " (" + width + "x" + height + ")");
    }

    private void printRequests() {
        if (backend == null) return;
        System.out.println("== backend requests (" + backend.requests().size() + ", log " + new File(LOG_FILE).getAbsolutePath() + "):");
        for (BackendServer.Request r : backend.requests()) {
            System.out.println("  " + r.method + " " + r.path + (r.query == null ? "" : "?" + r.query));
        }
    }
}
