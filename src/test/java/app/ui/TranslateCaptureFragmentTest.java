/*
 * Drives the photo-translate screen from a saved picture to the bitext screen it opens.
 * openCapture grants the camera permission, writes a 400×300 JPEG into the test's data folder,
 * sets the cameraview.picture system property to its path, answers the image language list and
 * opens TranslateCaptureFragment with a zh→en pair. clearPicture removes that property after every
 * test. The first test checks the image request, the drawn result and the joined texts, then
 * follows the bitext button and edits, re-translates and copies there. The second checks that an
 * empty or failed answer leaves the bitext screen closed.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elmevik.ws.myapp.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import support.AppTest;

/** T2: photo translate drawn on the photo, then the bitext screen it opens. */
public class TranslateCaptureFragmentTest extends AppTest {

    private FragmentActivity openCapture() throws Exception {
        // Granted before the fragment opens, so the camera permission is already held when the
        // capture screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        File picture = new File(data, "photo.jpg");
        // A plain 400×300 bitmap is enough: its width comes back later through originalBitmap and
        // is compared with resultBitmap.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Cleared again in clearPicture, so the path does not reach tests that run later in the
        // same JVM.
        System.setProperty("cameraview.picture", picture.getPath());
        // One source, zh, with English as its only target, which matches the pair passed in the
        // extras below.
        answerOk("/translation/support/language/list", "[{\"language\":\"中文\",\"languageAbbreviation\":\"zh\","
                + "\"targetLanguageList\":[{\"language\":\"English\",\"languageAbbreviation\":\"en\"}]}]");
        // Moves the main looper clock one second forward before the fragment opens, as
        // TranslateFragmentTest.open does.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // As TranslateFragment opens it from its camera button.
        Bundle extras = new Bundle();
        extras.putString("translate_src_language_id", "zh");
        extras.putString("translate_dst_language_id", "en");
        extras.putString("translate_src_text", "中文");
        extras.putString("translate_dst_text", "English");
        return openDetail(TranslateCaptureFragment.class, extras);
    }

    @After
    public void clearPicture() {
        // System properties live for the whole JVM, so each test's picture path is dropped once
        // that test ends.
        System.clearProperty("cameraview.picture");
    }

    @Test
    public void photoIsTranslatedDrawnAndOpensTheBitextScreen() throws Exception {
        FragmentActivity activity = openCapture();
        TranslateCaptureFragment page = fragment(activity, TranslateCaptureFragment.class);
        // The capture screen asks for the image language list, which TranslateFragment's speech
        // list does not.
        assertTrue(waitForRequest("/translation/support/language/list").body.contains("translateType=image"));
        // Queued before the capture click that sends the request. The records' texts, in this
        // order, are what the bitext fields must join.
        answer("/translation/image", "{\"status\":1,\"msg\":\"\",\"data\":{\"image_records\":["
                + "{\"x\":10,\"y\":40,\"width\":200,\"source_text\":\"出口\",\"target_text\":\"Exit\"},"
                + "{\"x\":10,\"y\":120,\"width\":30,\"source_text\":\"小心地滑\",\"target_text\":\"Caution, wet floor\"}]}}");

        activity.findViewById(R.id.iv_capture).performClick();
        String body = waitForRequest("/translation/image").body;
        // The body is the assertion message, so a failure shows what was actually sent.
        assertTrue(body, body.contains("image=") && body.contains("src=zh") && body.contains("dst=en"));
        // moreLayout turns visible once the asynchronous translate and drawing are done, so
        // resultBitmap is only read after that.
        waitFor(() -> page.moreLayout.getVisibility() == View.VISIBLE);
        assertNotNull(page.resultBitmap);
        // Drawing onto the photo keeps its size: both widths are 400 here.
        assertEquals(page.originalBitmap.getWidth(), page.resultBitmap.getWidth());
        // Record texts are joined in answer order with no separator: "出口" + "小心地滑", and "Exit" +
        // "Caution, wet floor".
        assertEquals("出口小心地滑", page.srcBitextText);
        assertEquals("ExitCaution, wet floor", page.dstBitextText);

        activity.findViewById(R.id.btn_bitext).performClick();
        Intent bitext = nextStarted(activity);
        // fragment_dst names the fragment that the started activity hosts; the target text travels
        // in translate_dst_text.
        assertEquals(TranslateBitextFragment.class.getName(), bitext.getStringExtra("fragment_dst"));
        assertEquals("ExitCaution, wet floor", bitext.getStringExtra("translate_dst_text"));

        // The bitext screen: shows both texts, re-translates an edited text, copies the result.
        FragmentActivity second = launch((Class<FragmentActivity>) Class.forName(bitext.getComponent().getClassName()), bitext);
        EditText input = (EditText) second.findViewById(R.id.et_org_language);
        TextView result = (TextView) second.findViewById(R.id.tv_translate_result);
        assertEquals("出口小心地滑", input.getText().toString());
        assertEquals("ExitCaution, wet floor", result.getText().toString());
        // Queued before the edit so the re-translate request finds its answer.
        answer("/translation/text", "{\"status\":1,\"msg\":\"\",\"data\":{\"source_text\":\"出口\",\"target_text\":\"Exit\"}}");
        // The edit button is clicked before the text is replaced; Enter then sends the edited
        // text.
        second.findViewById(R.id.iv_edit).performClick();
        input.setText("出口");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The source language zh is carried over from the capture screen's pair.
        assertTrue(waitForRequest("/translation/text").body.contains("src=zh"));
        waitFor(() -> "Exit".equals(result.getText().toString()));
        second.findViewById(R.id.iv_copy).performClick();
        ClipboardManager clip = (ClipboardManager) second.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy takes the re-translated result, "Exit", not the joined text the screen opened
        // with.
        assertEquals("Exit", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void noTextOrFailedTranslationKeepsTheBitextClosed() throws Exception {
        FragmentActivity activity = openCapture();
        // An empty image_records list is a successful answer with nothing to draw, shown as the
        // translate_no_text toast.
        answer("/translation/image", "{\"status\":1,\"msg\":\"\",\"data\":{\"image_records\":[]}}");
        activity.findViewById(R.id.iv_capture).performClick();
        waitFor(() -> activity.getString(R.string.translate_no_text).equals(ShadowToast.getTextOfLatestToast()));
        settle();
        activity.findViewById(R.id.btn_bitext).performClick();
        // With no text there is nothing to show, so the bitext button starts no activity.
        assertEquals(null, nextStarted(activity));

        // Status 0 marks a failed translate; the msg text is not what the toast shows.
        answer("/translation/image", "{\"status\":0,\"msg\":\"busy\"}");
        // The earlier result is closed before capturing again.
        activity.findViewById(R.id.translate_image_close).performClick();
        activity.findViewById(R.id.iv_capture).performClick();
        // Waits for the second image request first, since the latest toast is still the no-text
        // one until that answer is handled.
        waitFor(() -> backend.requests("/translation/image").size() == 2);
        waitFor(() -> activity.getString(R.string.translate_retry).equals(ShadowToast.getTextOfLatestToast()));
        // After a failure the progress bar is hidden again.
        assertEquals(View.GONE, fragment(activity, TranslateCaptureFragment.class).progressBar.mProgressBar.getVisibility());
    }
}
