// Stand-in for the renamed JusTalk-style VoIP cloud SDK (com.cyvabex.cloud, native, not served):
// calls. With no peer, an outgoing call runs through Outgoing, Alerted and Talking by itself;
// ending a call sends MtcCallDidTermNotification. Each notification carries MtcCallIdKey (and
// MtcCallAlertTypeKey, MtcCallStatusCodeKey, MtcCallDescriptionKey where they apply). A run
// plays the server's part for an incoming call with ringIn(peer): while logged in it allocates a
// call id whose peer name is that peer and sends MtcCallIncomingNotification for it.
package com.cyvabex.cloud.lemon;

import java.util.HashMap;
import java.util.Map;

public class MtcCall {
    static final long ALERT_DELAY_MS = 500;
    static final long TALK_DELAY_MS = 1500;
    static final int ALERT_TYPE_RINGING = 0;

    static final Map<Integer, String> peers = new HashMap<>();
    static int nextCallId = 100;

    public static int Mtc_Call(String uri, long cookie, boolean audio, boolean video) {
        if (MtcApi.cliState != MtcApi.STATE_LOGINED || uri == null) {
            return MtcConstants.INVALIDID;
        }
        int callId = nextCallId++;
        peers.put(callId, uri.substring(uri.indexOf(':') + 1));
        MtcApi.notify("MtcCallOutgoingNotification", MtcApi.json("MtcCallIdKey", callId), 0);
        MtcApi.notify("MtcCallAlertedNotification", MtcApi.json("MtcCallIdKey", callId,
                "MtcCallAlertTypeKey", ALERT_TYPE_RINGING), ALERT_DELAY_MS);
        MtcApi.notify("MtcCallConnectingNotification", MtcApi.json("MtcCallIdKey", callId), TALK_DELAY_MS);
        MtcApi.notify("MtcCallTalkingNotification", MtcApi.json("MtcCallIdKey", callId), TALK_DELAY_MS);
        return callId;
    }

    /**
     * Rings this client from peer as the server would; returns the new call id, or INVALIDID when
     * not logged in.
     */
    public static int ringIn(String peer) {
        if (MtcApi.cliState != MtcApi.STATE_LOGINED || peer == null) {
            return MtcConstants.INVALIDID;
        }
        int callId = nextCallId++;
        peers.put(callId, peer);
        MtcApi.notify("MtcCallIncomingNotification", MtcApi.json("MtcCallIdKey", callId), 0);
        return callId;
    }

    public static int Mtc_CallAnswer(int callId, long cookie, boolean audio, boolean video) {
        if (!peers.containsKey(callId)) {
            return 1;
        }
        MtcApi.notify("MtcCallConnectingNotification", MtcApi.json("MtcCallIdKey", callId), 0);
        MtcApi.notify("MtcCallTalkingNotification", MtcApi.json("MtcCallIdKey", callId), 0);
        return MtcConstants.ZOK;
    }

    public static int Mtc_CallAlert(int callId, long cookie, int alertType, boolean sendSdp) {
        return peers.containsKey(callId) ? MtcConstants.ZOK : 1;
    }

    public static int Mtc_CallTerm(int callId, int reason, String description) {
        if (peers.remove(callId) == null) {
            return 1;
        }
        MtcApi.notify("MtcCallDidTermNotification", MtcApi.json("MtcCallIdKey", callId,
                "MtcCallStatusCodeKey", reason, "MtcCallDescriptionKey", description), 0);
        return MtcConstants.ZOK;
    }

    public static int Mtc_CallDtmf(int callId, int value, boolean inband) {
        return peers.containsKey(callId) ? MtcConstants.ZOK : 1;
    }

    public static String Mtc_CallGetPeerName(int callId) {
        return peers.get(callId);
    }

    static void endAll() {
        peers.clear();
    }
}
