// Stand-in for the RecordButton library (cn.zeffect.view.recordbutton): a hold-to-record button.
// The microphone is a device, so this is a plain stand-in: holding the button runs the listener's
// start/stop callbacks and, when released after at least one second, hands the listener the path
// of a recording file in the chosen folder. No sound is captured: the file is a copy of the audio
// file the run supplies in the system property "recordbutton.audio", or empty when it is unset.
// Member names are the ones the app calls.
package cn.zeffect.view.recordbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RecordButton extends Button {

    private static final long MIN_LENGTH_MS = 1000;

    /** System property naming the audio file a recording hands over. */
    public static final String AUDIO_PROPERTY = "recordbutton.audio";

    /** Recording callbacks. */
    public interface OnFinishedRecordListener {
        /** The recording was too short and is dropped. */
        void onTooShort();

        /** Recording started. */
        void onRecordStart();

        /** A recording file is ready at the path. */
        void onFinishedRecord(String filePath);

        /** The recording was cancelled (finger moved off the button). */
        void onCancel();

        /** Recording stopped (released, cancelled or too short). */
        void onRecordStop();

        /** The maximum length was reached. */
        void onMaxLength();
    }

    private OnFinishedRecordListener listener;
    private String shortTip;
    private String cancelTip;
    private String releaseTip;
    private int maxLength = 60 * 1000;
    private String saveDir;
    private String fileSuffix = "";
    private long startTime;
    private boolean recording;

    private final Runnable maxReached = new Runnable() {
        @Override
        public void run() {
            if (recording) {
                if (listener != null) {
                    listener.onMaxLength();
                }
                finish(false);
            }
        }
    };

    public RecordButton(Context context) {
        super(context);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Sets the tip shown when a recording is too short. */
    public void setTooShortTip(String shortTip) {
        this.shortTip = shortTip;
    }

    /** Sets the tips shown for "release to cancel" and "release to send". */
    public void setTips(String cancelTip, String releaseTip) {
        this.cancelTip = cancelTip;
        this.releaseTip = releaseTip;
    }

    /** Sets the maximum recording length in milliseconds. */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    /** Sets the folder recording files go to. */
    public void setSaveDir(String saveDir) {
        this.saveDir = saveDir;
    }

    /** Sets the file name suffix (format tag) of recording files. */
    public void setFileSuffix(String suffix) {
        this.fileSuffix = suffix;
    }

    public void setOnFinishedRecordListener(OnFinishedRecordListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                recording = true;
                startTime = System.currentTimeMillis();
                if (listener != null) {
                    listener.onRecordStart();
                }
                postDelayed(maxReached, maxLength);
                return true;
            case MotionEvent.ACTION_UP:
                if (recording) {
                    boolean inside = event.getX() >= 0 && event.getX() <= getWidth()
                            && event.getY() >= 0 && event.getY() <= getHeight();
                    if (inside) {
                        finish(false);
                    } else {
                        finish(true);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (recording) {
                    finish(true);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void finish(boolean cancelled) {
        recording = false;
        removeCallbacks(maxReached);
        if (listener == null) {
            return;
        }
        listener.onRecordStop();
        if (cancelled) {
            listener.onCancel();
            return;
        }
        if (System.currentTimeMillis() - startTime < MIN_LENGTH_MS) {
            if (shortTip != null) {
                Toast.makeText(getContext(), shortTip, Toast.LENGTH_SHORT).show();
            }
            listener.onTooShort();
            return;
        }
        File dir = saveDir == null ? getContext().getCacheDir() : new File(saveDir);
        File file = new File(dir, System.currentTimeMillis() + "." + fileSuffix);
        try {
            dir.mkdirs();
            file.createNewFile();
            String supplied = System.getProperty(AUDIO_PROPERTY);
            if (supplied != null) {
                copyFile(new File(supplied), file);
            }
        } catch (IOException e) {
            listener.onTooShort();
            return;
        }
        listener.onFinishedRecord(file.getPath());
    }

    private static void copyFile(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
