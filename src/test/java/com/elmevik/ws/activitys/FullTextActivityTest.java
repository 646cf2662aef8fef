/*
 * Launches FullTextActivity with a text under en_data_text, checks that its text view shows that
 * text unchanged, and checks that the close button finishes the screen.
 */
package com.elmevik.ws.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import support.AppTest;

public class FullTextActivityTest extends AppTest {

    @Test
    public void showsTheTextAndCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullTextActivity.class);
        intent.putExtra("en_data_text", "Where is the station?");
        FullTextActivity a = launch(FullTextActivity.class, intent);
        assertEquals("Where is the station?", a.contentText.getText().toString());
        a.closeButton.performClick();
        assertTrue(a.isFinishing());
    }
}
