/*
 * Drives the profile screen of a signed-in account: nickname editing through InputFragment,
 * binding an e-mail by code, a head photo taken by camera or picked from the album then cropped
 * and uploaded, and logout. open mounts shared storage, empties FileProvider's static root cache,
 * signs in and opens UserInfoFragment with a JSON profile in en_json. Each edit screen is launched
 * from the intent the profile started, and its result is handed back to the profile with
 * receiveResult. NoPreview is registered for the upgrade authority so the head preview finds no
 * file while the upload still reads it.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.elmevik.ws.App;
import com.elmevik.ws.activitys.DetailActivity;
import com.elmevik.ws.activitys.MainActivity;
import com.elmevik.ws.myapp.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import backend.BackendServer;
import support.AppTest;

/** The profile: head photo, nickname and signature (InputFragment), e-mail, logout. */
public class UserInfoFragmentTest extends AppTest {

    private FragmentActivity open() throws Exception {
        // the device's shared storage is there, as on a phone (the photo file's Uri lies under it)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // a fresh process: FileProvider reads its roots again (this test has its own files folder)
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        SignIn.signIn();
        Bundle extras = new Bundle();
        // The profile starts from this JSON: nickname "Old", signature "sig", and no e-mail.
        extras.putString("en_json", "{\"nickName\":\"Old\",\"signature\":\"sig\"}");
        return openDetail(UserInfoFragment.class, extras);
    }

    private String text(FragmentActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void nicknameIsEditedSentAndShown() throws Exception {
        // Queued before the profile opens, since the save request is sent from the input screen.
        answerOk("/account/nickname/upgrade", "[]");
        FragmentActivity profile = open();
        assertEquals("Old", text(profile, R.id.tv_user_nick));

        profile.findViewById(R.id.btn_user_nick).performClick();
        Intent edit = shadowOf(profile).getNextStartedActivity();
        assertEquals(InputFragment.class.getName(), edit.getStringExtra("fragment_dst"));
        // flag_max_cont passes the nickname's length limit of 12 to InputFragment.
        assertEquals(12, edit.getIntExtra("flag_max_cont", 0));
        FragmentActivity input = launch(DetailActivity.class, edit);
        EditText field = (EditText) input.findViewById(android.R.id.input);
        assertEquals("Old", field.getText().toString());
        field.setText("A nickname far too long");
        // The field keeps only the first 12 characters: "A nickname f" is 12, counting both
        // spaces.
        assertEquals("at most 12 characters", "A nickname f", field.getText().toString());
        // The counter text1 shows the current length against the limit.
        assertEquals("12/12", text(input, android.R.id.text1));
        field.setText("New nick");
        input.findViewById(R.id.toolbar_menu).performClick();
        BackendServer.Request request = waitForRequest("/account/nickname/upgrade");
        // The space may be sent as + or as %20, so both encodings are accepted.
        assertTrue(request.query, request.query.contains("nickname=New+nick") || request.query.contains("nickname=New%20nick"));
        // The input screen finishes once the server has accepted the nickname.
        waitFor(() -> input.isFinishing());

        // Robolectric does not hand one activity's result to another by itself, so the input
        // screen's result code and intent are delivered here.
        shadowOf(profile).receiveResult(edit, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        settle();
        assertEquals("New nick", text(profile, R.id.tv_user_nick));
        // Only the nickname changes; the signature stays as it was.
        assertEquals("sig", text(profile, R.id.tv_user_sign));
    }

    @Test
    public void emailIsVerifiedByCodeAndShown() throws Exception {
        answerOk("/send/email/code", "[]");
        answerOk("/account/email/upgrade", "[]");
        FragmentActivity profile = open();
        // With no e-mail in en_json the field shows the tip_no_bind text.
        assertEquals(profile.getString(R.string.tip_no_bind), text(profile, R.id.tv_user_email));
        profile.findViewById(R.id.btn_user_email).performClick();
        Intent edit = shadowOf(profile).getNextStartedActivity();
        assertEquals(EmailUpgradeActivity.class.getName(), edit.getStringExtra("fragment_dst"));
        FragmentActivity email = launch(DetailActivity.class, edit);
        ((EditText) email.findViewById(android.R.id.input)).setText("me@example.org");
        email.findViewById(R.id.user_code_get).performClick();
        BackendServer.Request code = waitForRequest("/send/email/code");
        // The @ may be sent raw or percent-encoded.
        assertTrue(code.query, code.query.contains("email=me@example.org") || code.query.contains("email=me%40example.org"));
        EditText codeField = (EditText) email.findViewById(R.id.user_code);
        codeField.setText("123");
        // A three-digit code leaves confirm disabled; four digits enable it.
        assertTrue(!email.findViewById(R.id.view_ok).isEnabled());
        codeField.setText("1234");
        email.findViewById(R.id.view_ok).performClick();
        BackendServer.Request upgrade = waitForRequest("/account/email/upgrade");
        // The typed code is sent as validcode.
        assertTrue(upgrade.query, upgrade.query.contains("validcode=1234"));
        waitFor(() -> email.isFinishing());

        shadowOf(profile).receiveResult(edit, shadowOf(email).getResultCode(), shadowOf(email).getResultIntent());
        settle();
        assertEquals("me@example.org", text(profile, R.id.tv_user_email));
    }

    @Test
    public void cancelledCameraOrCropGoesNoFurther() throws Exception {
        answerOk("/upload/image", "[]");
        FragmentActivity profile = open();
        UserInfoFragment page = fragment(profile, UserInfoFragment.class);
        // The head preview reads the cropped file through the app's FileProvider; Robolectric on
        // this JVM cannot close the decoder's file descriptor (java.io is not opened to it), so
        // here the preview finds no file to show. The upload reads the file itself.
        org.robolectric.Robolectric.setupContentProvider(NoPreview.class, "com.elmevik.ws.upgrade");
        // tmpFile gets three bytes so the upload has a file to read.
        page.tmpFile.getParentFile().mkdirs();
        Files.write(page.tmpFile.toPath(), new byte[]{1, 2, 3});
        // Camera and storage permissions are granted before the photo choice, so neither path
        // stops at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // items[0] starts the camera and items[1] the album, as the clicks below show.
        String[] items = profile.getResources().getStringArray(R.array.user_img_upload_select);

        profile.findViewById(R.id.btn_user_head).performClick();
        settle();
        clickInDialog(items[0]);
        Intent camera = shadowOf(profile).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes into page.imageUri, given as EXTRA_OUTPUT.
        assertEquals(page.imageUri, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The cancelled result is delivered to the profile; the next result reuses the same camera
        // intent.
        shadowOf(profile).receiveResult(camera, Activity.RESULT_CANCELED, null);
        settle();
        assertNull("a cancelled camera starts no crop", shadowOf(profile).getNextStartedActivity());

        // RESULT_OK with null data still crops, since the picture is at imageUri and not in the
        // result intent.
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(profile).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(page.imageUri, crop.getData());
        shadowOf(profile).receiveResult(crop, Activity.RESULT_CANCELED, null);
        settle();
        // A cancelled crop sends no upload.
        assertTrue("a cancelled crop uploads nothing", backend.requests("/upload/image").isEmpty());

        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, null);
        BackendServer.Request upload = waitForRequest("/upload/image");
        // The upload is a POST whose body names the headicon field.
        assertEquals("POST", upload.method);
        assertTrue(upload.body, upload.body.contains("headicon"));

        // a photo picked from the album is cropped the same way
        profile.findViewById(R.id.btn_user_head).performClick();
        settle();
        clickInDialog(items[1]);
        Intent pick = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/1");
        // An album result carries its photo as the intent data; the crop reads that Uri and writes
        // into imageUri.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        crop = shadowOf(profile).getNextStartedActivity();
        assertEquals(photo, crop.getData());
        assertEquals(page.imageUri, crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    /** Serves no file: see cancelledCameraOrCropGoesNoFurther. */
    public static class NoPreview extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true lets the provider be created and registered.
            return true;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Every open fails, so a reader of the preview gets FileNotFoundException for any Uri.
            throw new java.io.FileNotFoundException(uri.toString());
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void logoutClearsTheAccountAndGoesHome() throws Exception {
        FragmentActivity profile = open();
        // The App instance is taken before logout so its account can be checked after.
        App app = App.requireInstance();
        profile.findViewById(R.id.btn_user_logout).performClick();
        Intent main = shadowOf(profile).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // en_jump 0 is what logout sends; the -1 default would show if the extra were missing.
        assertEquals(0, main.getIntExtra("en_jump", -1));
        // The account is cleared by the click itself; the logout request is only awaited after.
        assertNull(app.getAccount());
        waitForRequest("/account/logout");
    }
}
