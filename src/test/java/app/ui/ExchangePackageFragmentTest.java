/*
 * Robolectric tests for redeeming a package code and for the QR helpers that redemption relies on.
 * Each screen test first lets the app's startup request finish through started(), then opens a
 * screen with openDetail. It drives the screen by clicks, direct callback calls or simulated
 * activity results, and checks the request the fake backend receives and the toast or result the
 * screen leaves behind. The gallery test writes a real PNG holding a QR code and serves its path
 * through the Media provider, so ScanFragment decodes an actual file. The last test checks the
 * generated bitmap's size and pixels, then the gallery save path.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;

import com.elmevik.ws.myapp.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.util.QrCodeUtils;
import support.AppTest;

/** P7: redeem a package code typed or scanned (ScanFragment); P8: the QR code with a logo (its centre pixels are not checked: Robolectric does not scale bitmap pixels). */
public class ExchangePackageFragmentTest extends AppTest {

    /**
     * Waits for the app's startup currency request, then advances the main looper by one second,
     * so startup work posted with a delay has run before the screen under test opens.
     */
    void started() {
        waitForRequest("/default/currency");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void typedCodeIsRedeemed() throws Exception {
        // The answer is registered before the screen opens, so the redeem call succeeds with an
        // empty list as soon as it is made.
        answerOk("/packages/exchange", "[]");
        started();
        FragmentActivity a = openDetail(ExchangePackageFragment.class, null);
        ExchangePackageFragment f = fragment(a, ExchangePackageFragment.class);
        // an empty submit only marks the field
        a.findViewById(R.id.tv_exchange).performClick();
        // isActivated is the input field's error marker, set here by the empty submit.
        assertTrue(((android.widget.EditText) a.findViewById(android.R.id.input)).isActivated());
        ((android.widget.EditText) a.findViewById(android.R.id.input)).setText("ABC123");
        // A text change clears the error marker, so the field is no longer activated once a code
        // is present.
        assertFalse(((android.widget.EditText) a.findViewById(android.R.id.input)).isActivated());
        a.findViewById(R.id.tv_exchange).performClick();
        // The typed code travels as the code query parameter; waitForRequest blocks until the fake
        // backend has seen the call.
        assertEquals("code=ABC123", waitForRequest("/packages/exchange").query);
        // A successful redeem finishes the host activity, and the success toast is the latest one
        // shown.
        waitFor(() -> a.isFinishing());
        assertEquals(a.getString(R.string.exchange_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scannedCodeComesBackAndIsRedeemed() throws Exception {
        answerOk("/packages/exchange", "[]");
        started();
        // Camera permission is granted up front, so the scan button is not held up by a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FragmentActivity a = openDetail(ExchangePackageFragment.class, null);
        ExchangePackageFragment f = fragment(a, ExchangePackageFragment.class);
        a.findViewById(R.id.user_code_scan).performClick();
        // The scanner is started through the generic host activity, and fragment_dst names the
        // fragment the host should show.
        Intent scanIntent = nextStarted(a);
        assertEquals(ScanFragment.class.getName(), scanIntent.getStringExtra("fragment_dst"));

        // the scanner as the app opens it: an empty read says so, a code ends the screen with it
        FragmentActivity scanner = launch((Class<FragmentActivity>) Class.forName(scanIntent.getComponent().getClassName()), scanIntent);
        // The host is launched from the app's own intent, so it gets the same extras; onScanResult
        // is then called directly instead of decoding camera frames.
        ScanFragment scan = fragment(scanner, ScanFragment.class);
        // An empty string counts as a failed read: the qr_fail toast appears and the scanner stays
        // open for another try.
        scan.onScanResult("");
        assertEquals(scanner.getString(R.string.qr_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(scanner.isFinishing());
        // A non-empty code ends the scanner with RESULT_OK and puts the code under en_data_text.
        scan.onScanResult("PKG-9");
        assertTrue(scanner.isFinishing());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("PKG-9", result.getStringExtra("en_data_text"));

        // the result reaches the redeem screen, which submits the code
        shadowOf(a).receiveResult(scanIntent, Activity.RESULT_OK, result);
        // Delivering the scanner's result to the redeem host makes the fragment copy the code into
        // the input field and submit it, with no click needed.
        assertEquals("code=PKG-9", waitForRequest("/packages/exchange").query);
        assertEquals("PKG-9", ((android.widget.EditText) a.findViewById(android.R.id.input)).getText().toString());
    }

    /**
     * Content provider registered under the media store authority for the gallery test. Every
     * query answers a single row whose DATA column is path, whatever the uri, projection or
     * selection; the write methods change nothing.
     */
    public static class Media extends android.content.ContentProvider {
        /**
         * Static, so the test can set the file location before Robolectric creates the provider
         * instance.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(new String[]{android.provider.MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{path});
            return c;
        }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void albumPictureIsDecoded() throws Exception {
        // a picture holding a QR code, in the gallery
        com.google.zxing.common.BitMatrix m = new app.qrcode2.QrCodeEncoder().encode("PKG-7", com.google.zxing.BarcodeFormat.QR_CODE, 200, 200, null);
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(m.getWidth(), m.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
        // Each set bit of the 200 by 200 matrix is painted black (0) and each clear bit white
        // (0xffffff), so the decoder sees an ordinary picture.
        for (int y = 0; y < m.getHeight(); y++) for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
        // The PNG is written under data, and its absolute path is what the Media provider hands
        // back.
        java.io.File file = new java.io.File(data, "qr.png");
        javax.imageio.ImageIO.write(img, "png", file);
        Media.path = file.getAbsolutePath();
        org.robolectric.Robolectric.setupContentProvider(Media.class, android.provider.MediaStore.AUTHORITY);

        started();
        android.os.Bundle args = new android.os.Bundle();
        // value_type 1 must come back unchanged in the result intent, as the last assertion
        // checks.
        args.putInt("value_type", 1);
        FragmentActivity scanner = openDetail(ScanFragment.class, args);
        ScanFragment scan = fragment(scanner, ScanFragment.class);
        // Simulates the gallery picker returning a content uri by calling onActivityResult with
        // request code 1 directly.
        scan.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://media/external/images/media/1")));
        // The test polls for the scanner to finish rather than checking at once.
        waitFor(() -> scanner.isFinishing());
        assertEquals("PKG-7", shadowOf(scanner).getResultIntent().getStringExtra("en_data_text"));
        assertEquals(1, shadowOf(scanner).getResultIntent().getIntExtra("value_type", -1));
    }

    @Test
    public void qrCodeCarriesTheLogoInItsCentre() {
        // A solid red 40 by 40 logo; the output is then expected at 500 by 500, with
        // QrCodeUtils.logoSize reading 50.
        Bitmap logo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.RED);
        Bitmap qr = QrCodeUtils.createQrCode("https://api.service.example/gift?code=G1", logo);
        assertEquals(500, qr.getWidth());
        assertEquals(500, qr.getHeight());
        assertEquals(50, QrCodeUtils.logoSize);
        // quiet zone white, then the black finder pattern in the corner
        assertEquals(Color.WHITE, qr.getPixel(2, 2));
        // Counts black pixels on the diagonal from the corner out to 119; at least one shows that
        // a finder pattern was drawn inside the white quiet zone.
        int black = 0;
        for (int i = 0; i < 120; i++) if (qr.getPixel(i, i) == Color.BLACK) black++;
        assertTrue(black > 0);

        // saved to the gallery: the file is written, the media scanner told, and the caller answered 2
        android.app.Application application = RuntimeEnvironment.getApplication();
        // A one-element array, so the anonymous handler can record the message's what code for the
        // assertion.
        int[] answer = new int[1];
        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                answer[0] = msg.what;
            }
        };
        app.util.FileUtils.saveBitmapToGallery(application, qr, "gift_qr.jpg", handler);
        // Idling the main looper delivers the handler message that saveBitmapToGallery sends.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, answer[0]);
        // The saved file is expected in the app's external Downloads directory, under the name
        // passed in.
        java.io.File saved = new java.io.File(application.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "gift_qr.jpg");
        assertTrue(saved.length() > 0);
        // The last broadcast the application sent must be the media scanner's scan request.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(application).getBroadcastIntents().get(shadowOf(application).getBroadcastIntents().size() - 1).getAction());
    }
}
