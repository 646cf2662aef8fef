package app.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elmevik.ws.myapp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import support.AppTest;

/** V3: the bought call packages (opened as BuyListFragment) and activating one. */
public class EbPackageListFragmentTest extends AppTest {

    private FragmentActivity open() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return openDetail(EbPackageListFragment.class, null);
    }

    private View firstUseButton(ListView list) {
        ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
        return findClickable(row);
    }

    private View findClickable(View view) {
        if (view.hasOnClickListeners()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findClickable(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void listsPackagesAndActivatesTheChosenOne() throws Exception {
        answerOk("/phoneTrusted/buy/list", "[{\"presentPackages\":{\"packageName\":\"100 min\",\"surplusMin\":\"42\",\"expireNum\":\"3\"},"
                + "\"effectivePackages\":[{\"orderCode\":\"OC5\",\"packageName\":\"300 min\",\"activeStatus\":2,\"buyTime\":\"2026-01-01\"}],"
                + "\"failurePackages\":[{\"orderCode\":\"OC1\",\"packageName\":\"old\",\"activeStatus\":3}]}]");
        answerOk("/phoneTrusted/packages/active", "[]");
        FragmentActivity activity = open();
        TextView name = (TextView) activity.findViewById(R.id.tv_package_name);
        waitFor(() -> "100 min".equals(name.getText().toString()));
        assertEquals(activity.getString(R.string.eb_Surplus, "42"),
                ((TextView) activity.findViewById(R.id.tv_package_tips)).getText().toString());
        ListView list = (ListView) activity.findViewById(R.id.lv_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_unused_package).getVisibility());

        // The user reads the list a moment (BaseFragment.refreshData drops reloads within 500 ms).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        firstUseButton(list).performClick();
        settle();
        clickInDialog(activity.getString(R.string.use_now));
        assertTrue(waitForRequest("/phoneTrusted/packages/active").query.contains("orderCode=OC5"));
        waitFor(() -> activity.getString(R.string.valid_card_success).equals(ShadowToast.getTextOfLatestToast()));
        // Packages remain, so the list is loaded again rather than closed.
        waitFor(() -> backend.requests("/phoneTrusted/buy/list").size() == 2);
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void activatingTheOnlyPackageClosesAndAsksForTrustOnReturn() throws Exception {
        answerOk("/phoneTrusted/buy/list", "[{\"effectivePackages\":[{\"orderCode\":\"OC6\",\"packageName\":\"300 min\",\"activeStatus\":2}]}]");
        answerOk("/phoneTrusted/packages/active", "[]");
        EbSipControlFragment.showTrustDialogOnResume = false;
        FragmentActivity activity = open();
        ListView list = (ListView) activity.findViewById(R.id.lv_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        firstUseButton(list).performClick();
        settle();
        clickInDialog(activity.getString(R.string.use_now));
        waitFor(activity::isFinishing);
        assertTrue(EbSipControlFragment.showTrustDialogOnResume);
        EbSipControlFragment.showTrustDialogOnResume = false;
    }
}
