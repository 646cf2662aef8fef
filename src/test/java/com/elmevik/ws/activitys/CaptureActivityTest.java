/*
 * Launches the scanner screen with a value_type extra and feeds a decoded text straight into its
 * scanner view. It then checks that the screen finishes with RESULT_OK, returns the text under
 * en_data_text, and returns the same value_type the caller sent.
 */
package com.elmevik.ws.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import support.AppTest;

/** P7: the capture screen as the SIM login opens it: the scanned text goes back with the caller's extras. */
public class CaptureActivityTest extends AppTest {

    @Test
    public void scanReturnsTheTextWithTheCallersExtras() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class);
        intent.putExtra("value_type", 1);
        CaptureActivity a = launch(CaptureActivity.class, intent);
        // Hands the text to the screen as if the camera had decoded it, so no camera frames are
        // needed.
        a.scannerView.deliver("89860012345678901234");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("89860012345678901234", result.getStringExtra("en_data_text"));
        assertEquals(1, result.getIntExtra("value_type", -1));
    }
}
