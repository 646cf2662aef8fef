/*
 * Exercises the number picker against canned backend pages. open launches it with a package id, a
 * value type and an optional held number, then waits until the grid has items. Confirm posts the
 * chosen id, releases the held number and returns the id, phone and price. A pull-up gesture loads
 * page 2 and appends it, and toggling the no-4 filter requests page 1 again.
 */
package com.elmevik.ws.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import support.AppTest;

/** O3: choosing a number for a long package: paged list, confirm, release of the held number. */
public class ChooseNumberActivityTest extends AppTest {

    /**
     * Two numbers for page 1; the confirm test picks the second, id 6 at price 3.0, and expects
     * those values back in the result extras.
     */
    static final String PAGE1 = "[{\"id\":5,\"phone\":\"5550001\",\"currency\":\"$\",\"price\":2.0},"
            + "{\"id\":6,\"phone\":\"5550002\",\"currency\":\"$\",\"price\":3.0}]";

    /**
     * The number under en_number is the held one that confirm releases; the load-more test passes
     * null. settle lets the work after the first page finish before the test acts.
     */
    private ChooseNumberActivity open(String held) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseNumberActivity.class);
        intent.putExtra("value_type", 0);
        intent.putExtra("en_data_text", "p1");
        intent.putExtra("en_number", held);
        ChooseNumberActivity a = launch(ChooseNumberActivity.class, intent);
        waitFor(() -> a.adapter.getCount() > 0);
        settle();
        return a;
    }

    @Test
    public void confirmReturnsTheNumberAndReleasesTheHeldOne() throws Exception {
        answerOk("/trade/number/choose/v2", PAGE1);
        answerOk("/trade/number/choose/confirm/v2", "[{\"id\":6,\"phone\":\"5550002\",\"currency\":\"$\",\"price\":3.0}]");
        answerOk("/trade/release/number", "[]");
        ChooseNumberActivity a = open("77");
        assertEquals("packageId=p1&pretty=0&noneFourFlag=0&page=1", backend.requests("/trade/number/choose/v2").get(0).query);
        assertEquals(0, a.selectedPosition);

        // Clicks position 1, then builds that item's view; together these bring 5550002 into
        // numberText, while the first page's selectedPosition was 0.
        a.gridView.performItemClick(a.gridView, 1, 1);
        a.adapter.getView(1, null, a.gridView);
        assertEquals("5550002", a.numberText.getText().toString());
        a.confirmButton.performClick();
        assertEquals("packageId=p1&chooseId=6", waitForRequest("/trade/number/choose/confirm/v2").query);
        waitFor(a::isFinishing);
        // Release of the held id 77 is awaited after the screen is finishing, so the request may
        // arrive after finish is called.
        assertEquals("id=77", waitForRequest("/trade/release/number").query);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(6, result.getLongExtra("en_id", -1));
        assertEquals("5550002", result.getStringExtra("en_number"));
        // The id comes back as a long under en_id and the price as a double under en_data_text;
        // the delta of 0 demands exactly 3.0.
        assertEquals(3.0, result.getDoubleExtra("en_data_text", -1), 0);
    }

    @Test
    public void loadMoreAppendsAndItsSpinnerStops() throws Exception {
        answerOk("/trade/number/choose/v2", PAGE1);
        ChooseNumberActivity a = open(null);
        View content = a.gridView;
        int top = content.getTop();

        answerOk("/trade/number/choose/v2", "[{\"id\":7,\"phone\":\"5550003\",\"currency\":\"$\",\"price\":1.0}]");
        // The pull is played as a down at y 600, moves upward in 40 px steps down to 0, and an up,
        // all with one timestamp; dragging up from the list bottom asks for the next page.
        long t = SystemClock.uptimeMillis();
        a.refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 600, 0));
        for (int y = 560; y >= 0; y -= 40) {
            a.refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        a.refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 0, 0));
        waitFor(() -> a.adapter.getCount() == 3);
        // The second request asks for page 2, and the selection stays on the first item after the
        // append.
        assertTrue(backend.requests("/trade/number/choose/v2").get(1).query.endsWith("page=2"));
        assertEquals(0, a.selectedPosition);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The grid's top coming back to its value from before the pull shows the load-more footer
        // has closed again.
        assertEquals(top, content.getTop());

        // a filter starts again from page 1
        a.no4CheckBox.setChecked(true);
        waitFor(() -> backend.requests("/trade/number/choose/v2").size() == 3);
        // The third request carries noneFourFlag=1 and restarts at page 1 with the same package
        // and pretty flag.
        assertEquals("packageId=p1&pretty=0&noneFourFlag=1&page=1", backend.requests("/trade/number/choose/v2").get(2).query);
    }
}
