// Stand-in for the renamed JusTalk-style VoIP cloud SDK (com.cyvabex.cloud, native, not served):
// audio devices; starts and stops are only recorded, no sound is captured or played.
package com.cyvabex.cloud.zmf;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class ZmfAudio {
    static final Set<String> inputs = new HashSet<>();
    static final Set<String> outputs = new HashSet<>();

    public static int initialize(Context context) {
        return 0;
    }

    public static int inputStart(String id, int sampleRate, int channels, int aecMode, int agcMode) {
        inputs.add(id);
        return 0;
    }

    public static int inputStop(String id) {
        inputs.remove(id);
        return 0;
    }

    public static int inputStopAll() {
        inputs.clear();
        return 0;
    }

    public static int outputStart(String id, int sampleRate, int channels) {
        outputs.add(id);
        return 0;
    }

    public static int outputStop(String id) {
        outputs.remove(id);
        return 0;
    }

    public static int outputStopAll() {
        outputs.clear();
        return 0;
    }
}
