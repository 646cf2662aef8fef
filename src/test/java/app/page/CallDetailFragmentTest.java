package app.page;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.elmevik.ws.activitys.AudioConverseActivity;
import com.elmevik.ws.activitys.DetailActivity;
import com.elmevik.ws.myapp.R;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

import app.ui.Screens;
import app.util.NoticeUtils;
import app.model.CallLog;
import app.telephone.model.CallSummary;
import support.AppTest;

/** V4: a number's call detail (calls merged per day), its call and SMS actions, and the SOS page. */
public class CallDetailFragmentTest extends AppTest {

    private void callLog(String phone, String time) {
        // As EbSipControlFragment stores each entry of /phoneTrusted/call/log.
        CallLog log = new CallLog();
        log.phone = phone;
        log.date = NoticeUtils.parseTime(time, "yyyy-MM-dd HH:mm:ss");
        log.release();
    }

    @Test
    public void callsOfADayShareOneSummaryAndTheDetailListsThem() throws Exception {
        callLog("13800000001", "2026-01-05 10:00:00");
        callLog("13800000001", "2026-01-05 18:00:00");
        callLog("13800000001", "2026-01-06 09:00:00");
        List<CallSummary> summaries = CallSummary.queryCallAll();
        assertEquals(2, summaries.size());
        CallSummary day = summaries.get(1);
        assertEquals(2, day.count);

        // opened from the call log's row, as the call service home lists the stored summaries
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Bundle home = new Bundle();
        home.putBoolean("en_beta", true);
        FragmentActivity sip = openDetail(EbSipHomeFragment.class, home);
        ListView calls = (ListView) sip.findViewById(R.id.lv_call);
        View row = calls.getAdapter().getView(1, null, calls);
        Screens.find(row, sip.getString(R.string.call_detail_title)).performClick();
        Intent open = nextStarted(sip);
        assertEquals(CallDetailFragment.class.getName(), open.getStringExtra("fragment_dst"));
        assertEquals(day.relationId, open.getStringExtra("en_id"));
        FragmentActivity activity = launch(DetailActivity.class, open);
        assertEquals(2, ((ListView) activity.findViewById(R.id.lv_call_list)).getAdapter().getCount());

        activity.findViewById(R.id.tv_ems).performClick();
        Intent sms = nextStarted(activity);
        assertEquals(SmsDetailFragment.class.getName(), sms.getStringExtra("fragment_dst"));
        assertEquals("13800000001", sms.getStringExtra("en_id"));
        activity.findViewById(R.id.tv_phone).performClick();
        Intent call = nextStarted(activity);
        assertEquals(AudioConverseActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("13800000001", call.getStringExtra("en_number"));
    }

    @Test
    public void sosPageDialsTheEmergencyNumber() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        FragmentActivity activity = openDetail(SosFragment.class, null);
        activity.findViewById(R.id.tv_sos).performClick();
        Intent call = nextStarted(activity);
        assertEquals(AudioConverseActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("12308", call.getStringExtra("en_number"));
    }
}
