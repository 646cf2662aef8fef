/*
 * Checks the audio helpers. Switching test modes sets the AudioManager mode and speaker and the
 * chosen stream and source names, recording and playback run without error, and an AMR file's
 * duration is counted from its frames. amr() builds those files: it writes the "#!AMR\n" header
 * and then the given number of frames, each one header byte followed by zeroed speech bytes.
 */
package com.cyvabex.cloud.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import support.AppTest;

/** V6: the audio test modes, recording and playback through the native stand-in, AMR duration. */
public class MdmTest extends AppTest {

    private File amr(int frames, int frameHeader, int frameBytes) throws Exception {
        File file = new File(data, "rec.amr");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("#!AMR\n".getBytes("US-ASCII"));
            for (int i = 0; i < frames; i++) {
                out.write(frameHeader);
                out.write(new byte[frameBytes]);
            }
        }
        return file;
    }

    @Test
    public void audioTestModeThenRecordAndPlayAFile() throws Exception {
        // AudioManager is read back after each mode change to see what the mode set.
        Context context = RuntimeEnvironment.getApplication();
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Mdm.configAudioTestMode(Mdm.AUDIO_TEST_MODE.AUDIO_TEST_MODE7, context);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(am.isSpeakerphoneOn());
        assertEquals("STREAM_MUSIC", Mdm.sAudioOutputId);
        assertEquals("VOICE_COMMUNICATION", Mdm.sAudioInputId);
        assertEquals(0, Mdm.iAecMode);
        // Saving the mode reports success.
        assertTrue(Mdm.SaveAudioMode(Mdm.AUDIO_TEST_MODE.AUDIO_TEST_MODE7));

        File file = new File(data, "test.amr");
        // No assertions follow: starting and stopping recording and playback need only complete
        // without throwing.
        Mdm.startRec(file.getPath());
        Mdm.stopRec();
        Mdm.startPlay(file.getPath(), 1);
        Mdm.stopPlay();

        // The remote mode takes what the provisioning (native side) holds: mode 0, no devices, no OS AEC.
        Mdm.configAudioTestMode(Mdm.AUDIO_TEST_MODE.AUDIO_TEST_MODE_REMOTE, context);
        // Remote mode returns to MODE_NORMAL and keeps music output and AEC mode 0.
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertEquals("STREAM_MUSIC", Mdm.sAudioOutputId);
        assertEquals(0, Mdm.iAecMode);
    }

    @Test
    public void amrDurationCountsTwentyMillisecondsAFrame() throws Exception {
        // 12.2 kbit/s frames: header 0x3C (type 7), 31 bytes of speech.
        File file = amr(50, 0x3C, 31);
        // 50 frames at 20 ms each give 1000 ms.
        long expected = 50 * 20;
        assertEquals(expected, Mdm.getAmrDuration(file));
        // 4.75 kbit/s frames (type 0, 12 bytes) count the same per frame.
        File small = amr(10, 0x04, 12);
        // The file is 6 + 10 × 13 = 136 bytes, so (136 − 6) / 650 is 0 in integer division and the
        // expected value is 200 ms.
        assertEquals(10 * 20 + (small.length() - 6) / 650, Mdm.getAmrDuration(small));
    }
}
