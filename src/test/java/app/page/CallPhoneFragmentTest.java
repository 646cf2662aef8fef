package app.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.elmevik.ws.activitys.AudioConverseActivity;
import com.elmevik.ws.myapp.R;
import com.evrovan.ebjar.EbLoginDelegate;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import app.telephone.model.CallSummary;
import app.voip.VoipManager;
import support.AppTest;

/** V2: dialing on the keypad tab and the call screen it opens, against the VoIP stand-in. */
public class CallPhoneFragmentTest extends AppTest {

    private Intent dialFromKeypad(String digits) throws Exception {
        answerOk("/phoneTrusted", "[]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Bundle extras = new Bundle();
        extras.putBoolean("en_beta", true);
        FragmentActivity activity = openDetail(EbSipHomeFragment.class, extras);
        activity.findViewById(R.id.tab_call).performClick();
        settle();
        CallPhoneFragment page = fragment(activity, CallPhoneFragment.class);
        GridView keys = page.keyboardGrid;
        for (char c : digits.toCharArray()) {
            int pos = "123456789*0#".indexOf(c);
            keys.performItemClick(keys.getAdapter().getView(pos, null, keys), pos, 0);
        }
        assertEquals(digits, page.phoneEdit.getText().toString());
        page.callLayout.performClick();
        Intent call = nextStarted(activity);
        assertEquals(AudioConverseActivity.class.getName(), call.getComponent().getClassName());
        return call;
    }

    @Test
    public void dialledNumberIsCalledTalkedAndLogged() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.READ_PHONE_STATE);
        Intent call = dialFromKeypad("13800000001");
        assertEquals("13800000001", call.getStringExtra("en_number"));
        // The VoIP session as a trusted login leaves it (VoipManager logs in with the auth code).
        EbLoginDelegate.login("17000000001", "authcode");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        AudioConverseActivity screen = launch(AudioConverseActivity.class, call);
        assertEquals("13800000001", ((TextView) screen.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(2, screen.callState);
        assertEquals(View.GONE, screen.findViewById(R.id.tab_mute).getVisibility());
        assertTrue(VoipManager.getInstance().isCallActive());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, screen.callState);
        screen.findViewById(R.id.tab_mute).performClick();
        assertTrue(VoipManager.getInstance().isMuted());
        assertTrue(screen.findViewById(R.id.tab_mute).isActivated());
        screen.findViewById(R.id.tab_speaker).performClick();
        assertTrue(VoipManager.getInstance().isSpeakerOn());

        screen.findViewById(R.id.tab_endcall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.tip_call_ended),
                ((TextView) screen.findViewById(R.id.tv_duration)).getText().toString());
        assertFalse(VoipManager.getInstance().isCallActive());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());
        List<CallSummary> calls = CallSummary.queryCallAll();
        assertEquals(1, calls.size());
        assertEquals("13800000001", calls.get(0).phone);
    }

    @Test
    public void dialWithoutAVoipSessionFailsAndCloses() throws Exception {
        EbLoginDelegate.logout(); // a fresh process: the SDK's session outlives a test here
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent call = dialFromKeypad("10086");
        AudioConverseActivity screen = launch(AudioConverseActivity.class, call);
        assertEquals("DailFail", ((TextView) screen.findViewById(R.id.tv_duration)).getText().toString());
        assertFalse(VoipManager.getInstance().isCallActive());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());
    }
}
