// Stand-in for the renamed JusTalk-style VoIP cloud SDK (com.cyvabex.cloud, native, not served):
// call settings; they are kept so they can be read back, but no media runs here.
package com.cyvabex.cloud.lemon;

import java.util.HashMap;
import java.util.Map;

public class MtcCallDb {
    static final Map<String, Object> settings = new HashMap<>();

    private static int set(String name, Object value) {
        settings.put(name, value);
        return MtcConstants.ZOK;
    }

    public static int Mtc_CallDbSetDirectConnectEnable(boolean enable) { return set("DirectConnect", enable); }

    public static int Mtc_CallDbSetSrtpCryptoType(int type) { return set("SrtpCryptoType", type); }

    public static int Mtc_CallDbSetAudioRed(boolean enable) { return set("AudioRed", enable); }

    public static int Mtc_CallDbSetAudioNackEnable(boolean enable) { return set("AudioNack", enable); }

    public static int Mtc_CallDbSetTmmbrEnable(boolean enable) { return set("Tmmbr", enable); }

    public static int Mtc_CallDbSetAudioRtcpMuxEnable(boolean enable) { return set("AudioRtcpMux", enable); }

    public static int Mtc_CallDbSetVadEnable(boolean enable) { return set("Vad", enable); }

    public static int Mtc_CallDbSetRpsiEnable(boolean enable) { return set("Rpsi", enable); }

    public static int Mtc_CallDbSetArsEnable(boolean enable) { return set("Ars", enable); }

    public static int Mtc_CallDbSetSymNego(boolean enable) { return set("SymNego", enable); }

    public static int Mtc_CallDbSetAudioCodecEnable(String codec, boolean enable) { return set("Codec." + codec, enable); }

    public static int Mtc_CallDbSetAudioCodecByPriority(String codec, short priority) { return set("Priority." + codec, priority); }

    public static int Mtc_CallDbSetPtime(int ptime) { return set("Ptime", ptime); }

    public static int Mtc_CallDbSetMaxPtime(int maxPtime) { return set("MaxPtime", maxPtime); }

    public static int Mtc_CallDbSetPeerPtime(int peerPtime) { return set("PeerPtime", peerPtime); }

    public static int Mtc_CallDbSetAmrModeSet(int modeSet) { return set("AmrModeSet", modeSet); }
}
