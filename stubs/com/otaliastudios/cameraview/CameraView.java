// Stand-in for the CameraView library (com.otaliastudios.cameraview). The camera is a device, so
// this is a plain stand-in: it shows no preview, and taking a picture hands the listeners the
// bytes of the picture file the run supplies in the system property "cameraview.picture"
// (nothing is handed when the property is unset or the file cannot be read). Member names are
// the ones the app calls.
package com.otaliastudios.cameraview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraView extends FrameLayout {

    /** System property naming the picture file a capture hands to the listeners. */
    public static final String PICTURE_PROPERTY = "cameraview.picture";

    private final CopyOnWriteArrayList<CameraListener> listeners = new CopyOnWriteArrayList<>();
    private Flash flash = Flash.OFF;
    private boolean started;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void destroy() {
        started = false;
        listeners.clear();
    }

    /** Adds a camera listener. */
    public void addCameraListener(CameraListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /** Removes a camera listener. */
    public void removeCameraListener(CameraListener listener) {
        listeners.remove(listener);
    }

    /** Sets the flash mode. */
    public void setFlash(Flash flash) {
        this.flash = flash;
    }

    /** Takes a picture: hands the supplied picture file's bytes to every listener. */
    public void capturePicture() {
        String path = System.getProperty(PICTURE_PROPERTY);
        if (path == null) {
            return;
        }
        final byte[] jpeg;
        try {
            jpeg = readFile(new File(path));
        } catch (IOException e) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : listeners) {
                    listener.onPictureTaken(jpeg);
                }
            }
        });
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
