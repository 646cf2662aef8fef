/*
 * Exercises CardActivationFragment with the extras the login flow passes: a card number and
 * value_type 15. Typing a code enables ok, and ok sends the card and the code to /active/simcard.
 * Success finishes with RESULT_OK and returns the same value_type and card so the caller can go
 * on. A refusal shows the server's message as a toast and keeps the screen open.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.elmevik.ws.myapp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import support.AppTest;

public class CardActivationFragmentTest extends AppTest {

    /**
     * Builds the two extras the fragment reads and hosts it in a detail activity.
     */
    private FragmentActivity open() throws Exception {
        // as LoginActivity.openNumberDetailPage sends them
        Bundle extras = new Bundle();
        extras.putString("en_number", "89860012345678901234");
        extras.putInt("value_type", 15);
        return openDetail(CardActivationFragment.class, extras);
    }

    @Test
    public void activationReturnsTheCardForANewLogin() throws Exception {
        answerOk("/active/simcard", "[]");
        FragmentActivity activity = open();
        EditText code = (EditText) activity.findViewById(R.id.user_code_iccid);
        TextView ok = (TextView) activity.findViewById(R.id.view_ok);
        // Ok stays disabled until an activation code is typed.
        assertFalse(ok.isEnabled());
        code.setText("123456");
        assertTrue(ok.isEnabled());
        ok.performClick();
        BackendServer.Request request = waitForRequest("/active/simcard");
        assertTrue(request.query, request.query.contains("cardNum=89860012345678901234"));
        assertTrue(request.query, request.query.contains("activeCode=123456"));
        waitFor(() -> activity.isFinishing());
        // The result carries value_type 15 and the card in en_data_text. BindSimFragment reacts to
        // exactly these two extras by sending the add again.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(15, shadowOf(activity).getResultIntent().getIntExtra("value_type", 0));
        assertEquals("89860012345678901234", shadowOf(activity).getResultIntent().getStringExtra("en_data_text"));
    }

    @Test
    public void refusedCodeShowsTheServerMessageAndStays() throws Exception {
        // Status 0 is a refusal; its msg is shown word for word as a toast.
        answer("/active/simcard", "{\"status\":0,\"msg\":\"bad code\"}");
        FragmentActivity activity = open();
        ((EditText) activity.findViewById(R.id.user_code_iccid)).setText("654321");
        activity.findViewById(R.id.view_ok).performClick();
        waitForRequest("/active/simcard");
        waitFor(() -> "bad code".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }
}
