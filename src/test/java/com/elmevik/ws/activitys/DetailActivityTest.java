/*
 * Opens DetailActivity through the shared openDetail helper with WebFragment and a URL extra. It
 * finds the fragment by its canonical class name used as the tag, and checks that the fragment got
 * fragment_dst in its arguments and loaded the URL. It then plays a file chooser request from the
 * page: the camera entry is picked in the dialog, the permission result is handed to the activity,
 * and the camera intent is answered. One content URI must reach the page's callback.
 */
package com.elmevik.ws.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicReference;

import com.elmevik.ws.myapp.R;

import app.ui.WebFragment;
import support.AppTest;

/** [S5] the host of any screen named by "fragment_dst": extras as arguments, results passed on. */
public class DetailActivityTest extends AppTest {

    @Test
    public void hostsTheNamedScreenAndPassesItsResultsOn() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("en_url", backend.url() + "/privacy.html");
        FragmentActivity detail = openDetail(WebFragment.class, extras);
        WebFragment web = (WebFragment) detail.getSupportFragmentManager().findFragmentByTag(WebFragment.class.getCanonicalName());
        assertNotNull(web);
        assertEquals(WebFragment.class.getName(), web.getArguments().getString("fragment_dst"));
        assertEquals(backend.url() + "/privacy.html", shadowOf(web.webView).getLastLoadedUrl());

        // the page asks for a picture: camera, after the permission the activity receives
        AtomicReference<Uri[]> picked = new AtomicReference<>();
        // The chooser callback is the AtomicReference setter, so whatever URIs the fragment
        // delivers can be read afterwards.
        shadowOf(web.webView).getWebChromeClient().onShowFileChooser(web.webView, picked::set, null);
        settle();
        clickInDialog(detail.getResources().getStringArray(R.array.user_img_upload_select)[0]);
        // Request code 1 with CAMERA granted; the camera intent is started only after this result
        // reaches the activity.
        detail.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult camera = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        shadowOf(detail).receiveResult(camera.intent, Activity.RESULT_OK, null);
        settle();
        // Exactly one URI is delivered, served under the app's own provider authority rather than
        // the camera's.
        assertEquals(1, picked.get().length);
        assertEquals("com.elmevik.ws.upgrade", picked.get()[0].getAuthority());
    }
}
