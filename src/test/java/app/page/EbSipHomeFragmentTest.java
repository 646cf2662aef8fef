package app.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.elmevik.ws.myapp.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.voip.VoipManager;
import support.AppTest;

/** V1: the call service home with its two tabs, the trusted number, call log and SMS badge. */
public class EbSipHomeFragmentTest extends AppTest {

    private static final String TRUSTED = "[{\"phoneNum\":\"17000000001\",\"surplusMin\":\"120\","
            + "\"packageStatus\":3,\"trustedStatus\":1,\"isQualifiede\":1}]";

    private FragmentActivity open() throws Exception {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // As HomeFragment opens it from its "sip" menu entry.
        Bundle extras = new Bundle();
        extras.putBoolean("en_beta", true);
        return openDetail(EbSipHomeFragment.class, extras);
    }

    @Test
    public void showsTrustedNumberCallLogAndOpensSmsAndSos() throws Exception {
        answerOk("/phoneTrusted", TRUSTED);
        answerOk("/phoneTrusted/call/log", "[{\"contactsPhone\":\"13800000001\",\"callTime\":\"2026-01-05 10:00:00\"},"
                + "{\"contactsPhone\":\"13900000002\",\"callTime\":\"2026-01-05 11:00:00\"}]");
        answerOk("/phoneTrusted/sms/list", "[]");
        FragmentActivity activity = open();
        EbSipControlFragment control = fragment(activity, EbSipControlFragment.class);
        TextView number = (TextView) activity.findViewById(R.id.tv_phone_number);
        waitFor(() -> "17000000001".equals(number.getText().toString()));
        assertEquals("120", ((TextView) activity.findViewById(R.id.tv_call_minute)).getText().toString());
        assertEquals(120, VoipManager.getInstance().getCallMinutes());
        ListView calls = (ListView) activity.findViewById(R.id.lv_call);
        waitFor(() -> calls.getAdapter().getCount() == 2);
        assertTrue(activity.findViewById(R.id.tv_bind).isEnabled());

        activity.findViewById(R.id.tv_message).performClick();
        assertEquals(SmsListFragment.class.getName(), nextStarted(activity).getStringExtra("fragment_dst"));
        activity.findViewById(R.id.tv_sos).performClick();
        assertEquals(SosFragment.class.getName(), nextStarted(activity).getStringExtra("fragment_dst"));

        activity.findViewById(R.id.tab_call).performClick();
        settle();
        assertTrue(fragment(activity, CallPhoneFragment.class).isVisible());
        assertFalse(control.isVisible());
    }

    @Test
    public void tabIndexAtTheLengthIsReducedToItsTabBits() throws Exception {
        answerOk("/phoneTrusted", TRUSTED);
        FragmentActivity activity = open();
        EbSipHomeFragment home = fragment(activity, EbSipHomeFragment.class);
        home.selectPage(2);
        settle();
        assertEquals(0, home.currentIndex);
        home.selectPage(0x2000);
        settle();
        assertEquals(1, home.currentIndex);
        home.selectPage(-1);
        settle();
        assertEquals(1, home.currentIndex);
    }

    @Test
    public void startWithoutPermissionsAsksAndADenialShowsTheTip() throws Exception {
        answerOk("/phoneTrusted", TRUSTED);
        FragmentActivity activity = open();
        TextView bind = (TextView) activity.findViewById(R.id.tv_bind);
        waitFor(bind::isEnabled);
        bind.performClick();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.READ_PHONE_STATE));
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(10, asked, new int[]{PackageManager.PERMISSION_DENIED});
        settle();
        assertEquals(activity.getString(R.string.tip_permission_voip), ShadowToast.getTextOfLatestToast());
    }
}
