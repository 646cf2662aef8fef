/*
 * Tests the real-name authentication page. open stubs two groups of items for order OC1, one still
 * to fill and one passed, and waits until the passed group is expanded. childClick calls the
 * fragment's child click and returns the page it started. start runs that intent in
 * DetailActivity. result checks that the page finished OK and hands its intent to the auth
 * fragment. The tests fill a text item through InputFragment, a choice through a dialog and a file
 * through ImageUploadActivity, then check the sent params. They also check that passed items can't
 * be edited, empty input isn't saved, and a camera photo joins the upload list.
 */
package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ExpandableListView;

import org.junit.Test;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;

import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import support.AppTest;

/** O8: real-name authentication: items filled through the input page, the picker and the image upload, then sent. */
public class AuthExpandFragmentTest extends AppTest {

    /**
     * Group 0 waits to be filled with a text, a choice and a file item; group 1 has passed and
     * holds one value already set.
     */
    static final String INFO = "[{\"auditStatus\":-1,\"auditStatusName\":\"To fill\",\"authentications\":["
            + "{\"key\":\"name\",\"keyName\":\"Name\",\"type\":\"text\"},"
            + "{\"key\":\"sex\",\"keyName\":\"Sex\",\"type\":\"trySelect\",\"selectItem\":\"M,F\"},"
            + "{\"key\":\"photo\",\"keyName\":\"Photo\",\"type\":\"file\",\"uploadRule\":\"Passport page\"}]},"
            + "{\"auditStatus\":1,\"auditStatusName\":\"Passed\",\"authentications\":[{\"key\":\"id\",\"keyName\":\"ID\",\"type\":\"text\",\"value\":\"X1\"}]}]";

    private FragmentActivity open() throws Exception {
        answerOk("/account/authinfo", INFO);
        Bundle b = new Bundle();
        b.putString("orderCode", "OC1");
        SignIn.upAWhile();
        FragmentActivity a = openDetail(AuthExpandFragment.class, b);
        ExpandableListView list = (ExpandableListView) a.findViewById(android.R.id.list);
        // The page expands the passed group itself; the test waits for both groups and for that
        // expansion.
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 2 && list.isGroupExpanded(1));
        settle();
        return a;
    }

    private Intent childClick(FragmentActivity a, int group, int child) {
        ExpandableListView list = (ExpandableListView) a.findViewById(android.R.id.list);
        AuthExpandFragment f = fragment(a, AuthExpandFragment.class);
        // onChildClick must report the item as handled; the page it started, if any, is returned.
        assertTrue(f.onChildClick(list, null, group, child, child));
        settle();
        return nextStarted(a);
    }

    /** Runs the page the item opened, as a user fills it, and hands its result back to the auth screen. */
    private void result(FragmentActivity auth, FragmentActivity page) {
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // Feeds the page's result intent straight to the auth fragment, with request code 0.
        fragment(auth, AuthExpandFragment.class).onActivityResult(0, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        settle();
    }

    private FragmentActivity start(Intent intent) {
        @SuppressWarnings("unchecked")
        Class<? extends FragmentActivity> cls = com.elmevik.ws.activitys.DetailActivity.class;
        // Points the intent at DetailActivity so launch can host the fragment the intent names.
        intent.setClass(App.requireInstance(), cls);
        return launch(cls, intent);
    }

    @Test
    public void itemsFilledAndSent() throws Exception {
        answerOk("/trade/authenticate", "[]");
        FragmentActivity a = open();
        View ok = a.findViewById(R.id.view_ok);
        assertEquals(View.VISIBLE, ok.getVisibility());
        assertEquals("orderCode=OC1", backend.requests("/account/authinfo").get(0).query);

        // nothing filled: the first item is flagged, nothing is sent
        ok.performClick();
        settle();
        // With nothing filled, the first item of group 0 is flagged with an error.
        assertTrue(((app.model.AuthItem) ((ExpandableListView) a.findViewById(android.R.id.list))
                .getExpandableListAdapter().getChild(0, 0)).isErr());
        assertTrue(backend.requests("/trade/authenticate").isEmpty());

        // text through the input page
        Intent input = childClick(a, 0, 0);
        assertEquals(InputFragment.class.getName(), input.getStringExtra("fragment_dst"));
        FragmentActivity inputPage = start(input);
        InputFragment in = fragment(inputPage, InputFragment.class);
        // The quotes check that the value comes out JSON-escaped in the sent params.
        in.editText.setText("Ann \"Lee\"");
        in.saveView.performClick();
        settle();
        result(a, inputPage);

        // choice through the picker
        assertNull(childClick(a, 0, 1));
        clickInDialog("F");
        clickInDialog(App.requireInstance().getString(R.string.ok));

        // image through the upload page
        File image = new File(data, "passport.jpg");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        // The upload response's msg carries the stored image path, which becomes the item's value.
        answer("/upload/image", "{\"status\":1,\"msg\":\"/img/p1.jpg\"}");
        Intent upload = childClick(a, 0, 2);
        assertEquals(ImageUploadActivity.class.getName(), upload.getStringExtra("fragment_dst"));
        FragmentActivity uploadPage = start(upload);
        ImageUploadActivity up = fragment(uploadPage, ImageUploadActivity.class);
        // The hint shows the item's uploadRule.
        assertEquals("Passport page", up.hintView.getText().toString());
        // Request code 1 delivers a picked file as the intent's data.
        up.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        assertEquals(1, up.imagePaths.size());
        up.saveButton.performClick();
        String body = waitForRequest("/upload/image").body;
        // The upload is multipart: the file part keeps its name, and a type field is sent as well.
        assertTrue(body, body.contains("filename=\"passport.jpg\""));
        assertTrue(body, body.contains("name=\"type\""));
        waitFor(uploadPage::isFinishing);
        result(a, uploadPage);

        ok.performClick();
        String query = waitForRequest("/trade/authenticate").query;
        // The order code is appended after the params.
        assertTrue(query, query.endsWith("&orderCode=OC1"));
        // The params are cut out between "params=" and "&orderCode=", then URL-decoded.
        String params = URLDecoder.decode(query.substring("params=".length(), query.indexOf("&orderCode=")), "UTF-8");
        assertTrue(params, params.contains("{\"key\":\"name\",\"value\":\"Ann \\\"Lee\\\"\"}"));
        assertTrue(params, params.contains("{\"key\":\"sex\",\"value\":\"F\"}"));
        assertTrue(params, params.contains("{\"key\":\"photo\",\"value\":\"/img/p1.jpg\"}"));
        // The passed group's value X1 is not sent again.
        assertFalse(params, params.contains("X1"));
        // A second authinfo request shows the page reloads after sending.
        waitFor(() -> backend.requests("/account/authinfo").size() == 2);
    }

    @Test
    public void passedGroupsCannotBeEditedAndEmptyInputIsNotSaved() throws Exception {
        FragmentActivity a = open();
        ExpandableListView list = (ExpandableListView) a.findViewById(android.R.id.list);
        // Items in the passed group return false and open nothing.
        assertFalse(fragment(a, AuthExpandFragment.class).onChildClick(list, null, 1, 0, 0));

        FragmentActivity inputPage = start(childClick(a, 0, 0));
        InputFragment in = fragment(inputPage, InputFragment.class);
        in.saveView.performClick();
        settle();
        // Saving an empty input flags the field and keeps the page open.
        assertTrue(in.editText.isActivated());
        assertFalse(inputPage.isFinishing());

        FragmentActivity uploadPage = start(childClick(a, 0, 2));
        ImageUploadActivity up = fragment(uploadPage, ImageUploadActivity.class);
        up.saveButton.performClick();
        settle();
        // With no image chosen, save sends nothing.
        assertTrue(backend.requests("/upload/image").isEmpty());
        assertFalse(uploadPage.isFinishing());
    }

    @Test
    public void cameraPhotoJoinsTheUpload() throws Exception {
        shadowOf(App.requireInstance()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA);
        FragmentActivity a = open();
        FragmentActivity uploadPage = start(childClick(a, 0, 2));
        ImageUploadActivity up = fragment(uploadPage, ImageUploadActivity.class);
        // The first child of imageLayout opens the source choice; the first entry of
        // user_img_upload_select then starts the camera.
        up.imageLayout.getChildAt(0).performClick();
        settle();
        clickInDialog(App.requireInstance().getResources().getStringArray(R.array.user_img_upload_select)[0]);
        Intent camera = shadowOf(uploadPage).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The output is a content uri rather than a file uri.
        assertEquals("content", out.getScheme());
        // The camera result carries no data, so the page takes the path of its own cameraFile.
        up.onActivityResult(0, Activity.RESULT_OK, null);
        assertEquals(up.cameraFile.getAbsolutePath(), up.imagePaths.get(0));
        // The photo adds a second child to imageLayout.
        assertEquals(2, up.imageLayout.getChildCount());

        // the camera wrote no file here: the upload fails as a request, sends nothing and the page stays
        up.saveButton.performClick();
        waitFor(up.saveButton::isEnabled);
        settle();
        assertTrue(backend.requests("/upload/image").isEmpty());
        assertFalse(uploadPage.isFinishing());
    }
}
