/*
 * Shows a black view with a scan-box overlay and reads code text from pictures with ZXing. It
 * tells both kinds of listener about results and state changes. startCamera must run before
 * startScan, because scanNextFrame only decodes while cameraOpen and scanning are both set. It
 * reads the frame from the picture file named by the system property. Each decode runs on a new
 * thread, and its result is posted to the main looper, where deliver gives it to the delegate and
 * then the callback. decodeImage takes the same path for a chosen picture, and release stops
 * everything and drops both listeners.
 */
package app.scan;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 二维码扫描: a scan box over the camera picture; frames are decoded with ZXing and the text is
 * handed to the screen. The camera is a device, so its part is a plain stand-in: while scanning,
 * the frame is the picture file the run supplies in the system property "scannerview.frame"
 * (nothing is decoded when it is unset). Pictures picked by the user are decoded with
 * decodeImage.
 */
public class ScannerView extends FrameLayout {

    /** Callbacks of the scan fragment. */
    public interface Delegate {
        /**
         * Runs on the main thread. From a frame the text is never null, but from decodeImage it
         * can be.
         */
        void onScanResult(String result);

        /**
         * Sent by startCamera when the camera permission is not granted.
         */
        void onCameraError();

        /**
         * Sent only when cameraOpen actually changes.
         */
        void onCameraStateChanged(boolean open);
    }

    /** Callbacks of the capture activity. */
    public interface ScanCallback {
        void onScanResult(String result);

        /**
         * Sent together with Delegate.onCameraError when the permission is missing.
         */
        void onOpenCameraError();

        /**
         * Sent only when torchOpen actually changes, including the torch-off sent by stopCamera.
         */
        void onFlashStateChanged(boolean open);
    }

    /** System property naming the picture file used as the camera frame. */
    public static final String FRAME_PROPERTY = "scannerview.frame";
    /** Largest picture side decoded; bigger pictures are sampled down first. */
    public static final int MAX_DECODE_SIZE = 1024;

    /**
     * Both listeners receive every result. release sets both to null.
     */
    public Delegate delegate;
    public ScanCallback callback;
    public ScanBox scanBox;
    /**
     * Only startCamera sets this, and only with the camera permission. scanNextFrame requires it.
     */
    public boolean cameraOpen;
    /**
     * Mirrored into scanBox so the laser line runs only while frames are decoded.
     */
    public boolean scanning;
    public boolean torchOpen;
    /**
     * Set by release and cleared by startCamera. A frame result arriving after release is dropped.
     */
    public boolean released;
    /**
     * Worker threads post results here, so listeners and views are touched only on the main
     * thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ScannerView(Context context) {
        this(context, null);
    }

    public ScannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.BLACK);
        scanBox = new ScanBox(context);
        // The box fills the whole view, so its mask covers everything outside the scan square.
        addView(scanBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void setCallback(ScanCallback callback) {
        this.callback = callback;
    }

    public ScanBox getScanBox() {
        return scanBox;
    }

    /** Opens the camera; without the camera permission the screen gets the camera error. */
    public void startCamera() {
        // Cleared first so a view started again after release can deliver frame results again.
        released = false;
        // Checked on every call. When denied, cameraOpen is forced false and both listeners get
        // the error.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            cameraOpen = false;
            if (delegate != null) {
                delegate.onCameraError();
            }
            if (callback != null) {
                callback.onOpenCameraError();
            }
            return;
        }
        // Repeated calls while open report the open state only once.
        if (!cameraOpen) {
            cameraOpen = true;
            if (delegate != null) {
                delegate.onCameraStateChanged(true);
            }
        }
    }

    public void stopCamera() {
        // Stopping the scan first makes a decode still running see scanning false and drop its
        // result. Closing the torch before the camera lets the callback hear flash off while the
        // listeners are still set.
        stopScan();
        if (torchOpen) {
            closeTorch();
        }
        if (cameraOpen) {
            cameraOpen = false;
            if (delegate != null) {
                delegate.onCameraStateChanged(false);
            }
        }
    }

    /** Starts decoding camera frames. */
    public void startScan() {
        // Each startScan tries exactly one frame. If the camera is not open yet, nothing is tried
        // until the scan is stopped and started again.
        if (scanning) {
            return;
        }
        scanning = true;
        scanBox.setScanning(true);
        scanNextFrame();
    }

    public void stopScan() {
        scanning = false;
        scanBox.setScanning(false);
    }

    /** Same as startScan (the capture activity's name for it). */
    public void startPreview() {
        startScan();
    }

    /** Same as stopScan (the capture activity's name for it). */
    public void stopPreview() {
        stopScan();
    }

    public void openTorch() {
        setTorch(true);
    }

    public void closeTorch() {
        setTorch(false);
    }

    public void setTorch(boolean open) {
        // Only a real change notifies, so closing an already closed torch sends nothing.
        if (torchOpen != open) {
            torchOpen = open;
            if (callback != null) {
                callback.onFlashStateChanged(open);
            }
        }
    }

    /** Stops everything and drops the listeners. */
    public void release() {
        // Runs while the listeners are still set, so they hear the camera and torch close before
        // being dropped.
        stopCamera();
        released = true;
        delegate = null;
        callback = null;
    }

    /** Decodes a picture file in the background; the screen gets the text, or null if none. */
    public void decodeImage(final String picturePath) {
        // A new thread per call. A null result is still delivered, and after release it reaches no
        // one because both listeners are null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String text = decodeFile(picturePath);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(text);
                    }
                });
            }
        }, "ScannerView-decode").start();
    }

    /** Takes the supplied camera frame (if any) and decodes it while the camera scans. */
    public void scanNextFrame() {
        // Read on every call, so a different file can be named between scans.
        final String framePath = System.getProperty(FRAME_PROPERTY);
        if (TextUtils.isEmpty(framePath) || !cameraOpen || !scanning) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String text = decodeFile(framePath);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Rechecked on the main thread because the decode took time. A stop,
                        // release or missing code in between ends this attempt without delivering.
                        if (!scanning || !cameraOpen || released || text == null) {
                            return;
                        }
                        // Stopping first ends the laser and makes one result per startScan.
                        stopScan();
                        deliver(text);
                    }
                });
            }
        }, "ScannerView-frame").start();
    }

    /**
     * The delegate is told before the callback.
     */
    public void deliver(String text) {
        if (delegate != null) {
            delegate.onScanResult(text);
        }
        if (callback != null) {
            callback.onScanResult(text);
        }
    }

    /** Text of the first code in the picture file, or null. */
    public static String decodeFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only reads the picture size, with no pixels loaded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample until both sides fit. For 3000×2000, it goes 1 → 2 (1500 still too
        // wide) → 4 (750×500), so the picture decodes at a quarter size.
        while (options.outWidth / sample > MAX_DECODE_SIZE || options.outHeight / sample > MAX_DECODE_SIZE) {
            sample *= 2;
        }
        // Fresh options, so inJustDecodeBounds is off and pixels are really loaded at the chosen
        // sample size.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // BitmapFactory returns null for a missing or unreadable file.
        if (bitmap == null) {
            return null;
        }
        try {
            return decodeBitmap(bitmap);
        } finally {
            // Runs even if decoding throws, so the pixel memory is always freed here.
            bitmap.recycle();
        }
    }

    /** Text of the first code in the bitmap, or null. */
    public static String decodeBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One ARGB int per pixel, with a row stride equal to the width.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Only these four formats are tried.
        List<BarcodeFormat> formats = new ArrayList<>();
        formats.add(BarcodeFormat.QR_CODE);
        formats.add(BarcodeFormat.DATA_MATRIX);
        formats.add(BarcodeFormat.CODE_128);
        formats.add(BarcodeFormat.EAN_13);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        try {
            // HybridBinarizer is tried first. If no code is found, the same pixels are tried again
            // with GlobalHistogramBinarizer before giving up with null.
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (NotFoundException e) {
            try {
                Result result = reader.decodeWithState(new BinaryBitmap(new GlobalHistogramBinarizer(source)));
                return result.getText();
            } catch (NotFoundException e2) {
                return null;
            }
        } finally {
            // Clears the reader's state whichever way the decode ended.
            reader.reset();
        }
    }

    /** The square frame in the middle of the view, with a moving line while scanning and a tip under it. */
    public static class ScanBox extends View {
        /**
         * A 16 ms tick gives about 60 redraws a second for the laser.
         */
        public static final long FRAME_MS = 16;

        public String tipText;
        public boolean scanning;
        /**
         * Laser position as a fraction of the box height, kept in 0 to 1.
         */
        public float laserFraction;
        public final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Rect box = new Rect();

        /**
         * Self-reposting loop. It ends on the first tick after scanning turns false.
         */
        public final Runnable laser = new Runnable() {
            @Override
            public void run() {
                if (!scanning) {
                    return;
                }
                // Adds 0.01 per tick, so one sweep takes about 100 ticks, about 1.6 s. The % wraps
                // it back to the top.
                laserFraction = (laserFraction + 0.01f) % 1f;
                invalidate();
                postDelayed(this, FRAME_MS);
            }
        };

        public ScanBox(Context context) {
            super(context);
            // Black with alpha 0x80, about half transparent, for the area outside the box.
            maskPaint.setColor(0x80000000);
            cornerPaint.setColor(0xFF4CAF50);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            // 14 scaled by display density, so the text size follows dp.
            textPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
        }

        public void setTipText(String tipText) {
            this.tipText = tipText;
            invalidate();
        }

        public void setScanning(boolean scanning) {
            this.scanning = scanning;
            // Any queued tick is removed before posting, so repeated calls never run two loops at
            // double speed.
            removeCallbacks(laser);
            if (scanning) {
                post(laser);
            }
            invalidate();
        }

        @Override
        protected void onDetachedFromWindow() {
            // Stops the loop so a detached view does not keep reposting itself.
            removeCallbacks(laser);
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            // The square is two thirds of the shorter side, centred across, with its top at a
            // third of the spare height. On 1080×1920 that gives side 720, left 180, top 400 and a
            // box from (180,400) to (900,1120).
            int side = Math.min(width, height) * 2 / 3;
            int left = (width - side) / 2;
            int top = (height - side) / 3;
            box.set(left, top, left + side, top + side);
            // Four strips around the box: full width above and below, then the sides between, so
            // no area is shaded twice.
            canvas.drawRect(0, 0, width, box.top, maskPaint);
            canvas.drawRect(0, box.bottom, width, height, maskPaint);
            canvas.drawRect(0, box.top, box.left, box.bottom, maskPaint);
            canvas.drawRect(box.right, box.top, width, box.bottom, maskPaint);

            float density = getResources().getDisplayMetrics().density;
            // Each corner is two rectangles forming an L, 18 dp long and 3 dp thick.
            int corner = (int) (18 * density);
            int thick = (int) (3 * density);
            canvas.drawRect(box.left, box.top, box.left + corner, box.top + thick, cornerPaint);
            canvas.drawRect(box.left, box.top, box.left + thick, box.top + corner, cornerPaint);
            canvas.drawRect(box.right - corner, box.top, box.right, box.top + thick, cornerPaint);
            canvas.drawRect(box.right - thick, box.top, box.right, box.top + corner, cornerPaint);
            canvas.drawRect(box.left, box.bottom - thick, box.left + corner, box.bottom, cornerPaint);
            canvas.drawRect(box.left, box.bottom - corner, box.left + thick, box.bottom, cornerPaint);
            canvas.drawRect(box.right - corner, box.bottom - thick, box.right, box.bottom, cornerPaint);
            canvas.drawRect(box.right - thick, box.bottom - corner, box.right, box.bottom, cornerPaint);

            if (scanning) {
                // The line is 2 dp tall and inset by the corner thickness on both sides.
                float y = box.top + side * laserFraction;
                canvas.drawRect(box.left + thick, y, box.right - thick, y + density * 2, cornerPaint);
            }
            if (!TextUtils.isEmpty(tipText)) {
                // The baseline sits 32 dp below the box, centred because textPaint aligns to
                // centre.
                canvas.drawText(tipText, width / 2f, box.bottom + 32 * density, textPaint);
            }
        }
    }
}
