/*
 * Bridges a call engine's local broadcasts to the app: init registers one receiver per call or
 * logout notification, and each receiver parses the JSON "extra_info" extra and forwards the call
 * id and details to a Callback held through a weak reference. Static callCount tracks how many
 * calls are live. Incoming and termination receivers use it to accept only the first call, reject
 * any extra ones and report an end only when the last call finishes. The outbound helpers (call,
 * alert, dtmf, droped, getPeerNum) first check the shared init state and only log an error when
 * initialisation failed.
 */
package com.evrovan.ebjar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.evrovan.ebjar.util.CallFallbackUtil;
import com.evrovan.jlog.JLog;
import com.cyvabex.cloud.lemon.MtcCall;
import com.cyvabex.cloud.lemon.MtcConstants;
import com.cyvabex.cloud.lemon.MtcUser;
import com.cyvabex.cloud.zmf.ZmfAudio;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;
import org.json.JSONTokener;

public class EbCallDelegate {
    /**
     * Application context saved by init and used by every receiver and helper for string resources
     * and for starting the call activity, so init must run before any of them.
     */
    public static Context context;
    public static String tag = EbCallDelegate.class.getName();
    public static String getTag() {
        return tag;
    }
    /**
     * Text labels that implementors of Callback inherit together with the State codes.
     */
    public interface Info {
        String CALL_INFO_CALL_INTERRUPT = "Call Interrupt";
        String CALL_INFO_CALL_PAUSE = "Call Pause";
        String CALL_INFO_CALL_RESUME = "Call Resume";
    }

    /**
     * Failure codes are negative and ordinary call states run upward from 0, so a sign test
     * separates errors from progress states.
     */
    public interface State {
        //error
        int CALL_FAIL_CALL = -1;
        int CALL_FAIL_ANSWER = -2;
        int CALL_FAIL_CALL_DISCONNECTED = -3;
        int CALL_FAIL_CALL_PICKUPX = -4;
        int CALL_FAIL_AUDIO_DEVICE = -5;
        int CALL_FAIL_CALL_AUDIO_INIT = -6;
        int CALL_FAIL_ANSWER_AUDIO_INIT = -7;

        //non-error
        int CALL_STATE_NONE = 0;
        int CALL_STATE_INCOMING = 1;
        int CALL_STATE_ANSWERING = 2;
        int CALL_STATE_CALLING = 3;
        int CALL_STATE_OUTGOING = 4;
        int CALL_STATE_ALERTED_RINGING = 5;
        int CALL_STATE_CONNECTING = 6;
        int CALL_STATE_TALKING = 7;
        int CALL_STATE_TIMING = 8;
        int CALL_STATE_PAUSED = 9;
        int CALL_STATE_DISCONNECTED = 10;
        int CALL_STATE_TERM_RINGING = 11;
        int CALL_STATE_ENDING = 12;
        int CALL_STATE_DECLINING = 13;
    }

    /**
     * Listener for call events, extending Info and State so an implementation can use those
     * constants unqualified; every method runs from a broadcast receiver.
     */
    public interface Callback extends Info, State {
        public void ebCallDelegateOutgoing(int callId);

        public void ebCallDelegateAlerted(int callId, int alertType);

        public void ebCallDelegateTalking(int callId);

        public void ebCallDelegateDidTerm(int callId, int statusCode, String description);

        public void ebCallDelegateTermed(int callId, int statusCode, String description);

        public void ebCallDelegateLogouted();
    }

    /**
     * A weak reference, so a registered listener such as an activity can still be garbage
     * collected; once that happens getCallback returns null and events go unreported.
     */
    public static WeakReference<Callback> callbackRef;
    public static BroadcastReceiver incomingReceiver;
    public static BroadcastReceiver outgoingReceiver;
    public static BroadcastReceiver alertedReceiver;
    public static BroadcastReceiver connectingReceiver;
    public static BroadcastReceiver talkingReceiver;
    public static BroadcastReceiver didTermReceiver;
    public static BroadcastReceiver termedReceiver;
    public static BroadcastReceiver logoutReceiver;
    public static BroadcastReceiver logoutAudioReceiver;
    /**
     * Call ids waiting for the call activity; setCallback(null) starts one activity per id and
     * then clears the list.
     */
    public static ArrayList<Integer> pendingCallIds;
    public static String peerNumber;
    /**
     * Number of calls the receivers consider live; 0 means idle and 1 means exactly one call, the
     * only count at which events are forwarded as a call's end.
     */
    public static int callCount = 0;

    public static Class<?> callActivityClass;

    //注册广播
    public static int init(Context xcontext, Class<?> clazz) {
        context = xcontext;
        setCallActivityClass(clazz);

        if (clazz == null) {
            return 0;
        }

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(xcontext);
        if (incomingReceiver == null) {
            incomingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    JLog.d(tag, EbCallDelegate.context.getResources().getString(R.string.call_incoming_notification));
                    final int callId;
                    // Any parse failure or missing key returns before the count changes, so a
                    // malformed event is ignored entirely.
                    try {
                        String tmp_json = intent.getStringExtra("extra_info");
                        JSONObject eventParam = (JSONObject) (new JSONTokener(tmp_json)).nextValue();
                        // Retrieve call identifier.
                        callId = eventParam.getInt("MtcCallIdKey");
                        String numFromCyvabex = MtcCall.Mtc_CallGetPeerName(callId);
                        // The peer number is stored only when no call is active, so a second
                        // incoming call that is rejected below does not replace it.
                        if (getCallCount() == 0) {
                            setPeerNumber(numFromCyvabex);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    // Example: when idle the count goes from 0 to 1 and the delayed screen check
                    // is scheduled; if a second call arrives while talking it goes from 1 to 2,
                    // and that call is terminated below.
                    incrementCallCount();
                    if (getCallCount() == 1) {
                        JLog.d(tag, EbCallDelegate.context.getResources().getString(R.string.call_approach_onecallid) + callId);
                        // The Handler binds to the looper of the thread delivering the broadcast,
                        // so the check runs 500 ms later on that thread and sees whether the call
                        // is still live.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                String numFromCyvabex = MtcCall.Mtc_CallGetPeerName(callId);
                                JLog.d(tag, EbCallDelegate.context.getResources().getString(R.string.callid)
                                        + callId + EbCallDelegate.context.getResources().getString(R.string.numfromjustalkcallnumber)
                                        + numFromCyvabex + " CALL_APPROACH：" + getCallCount());
                                // If the engine no longer returns a peer name, or a termination
                                // receiver has brought the count back to 0 during the delay, the
                                // call is handed to the fallback handler with the stored peer
                                // number instead of opening the call screen.
                                if (numFromCyvabex == null || numFromCyvabex.equals("") || getCallCount() == 0) {
                                    JLog.d(tag, EbCallDelegate.context.getResources().getString(R.string.receive_call_but_not_jump_number)
                                            + getPeerNumber());
                                    CallFallbackUtil.handleIncomingCall(EbCallDelegate.context, getPeerNumber());
                                } else {
                                    JLog.d(tag, EbCallDelegate.context.getResources().getString(R.string.receive_call_jump_number)
                                            + getPeerNumber());
                                    openCallScreen(callId);
                                }
                            }
                        }, 500);
                    } else {
                        Log.d(tag, EbCallDelegate.context.getResources().getString(R.string.approach_morecallid) + callId);
                        // A rejected call stays counted (for example 2); its own termination event
                        // later finds a count other than 1 and only decrements it, leaving the
                        // first call at 1.
                        MtcCall.Mtc_CallTerm(callId, 1001, "");
                    }
                    JLog.d(tag,"this is incoming end");
                }
            };
            broadcastManager.registerReceiver(incomingReceiver, new IntentFilter("MtcCallIncomingNotification"));
        }

        if (outgoingReceiver == null) {
            outgoingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    JLog.d(tag, EbCallDelegate.context.getResources().getString(R.string.call_outgoing_notification));
                    // An outgoing call resets the count to exactly 1 whatever it held before, so
                    // the termination receivers will treat its end as the last call's end.
                    EbCallDelegate.setCallCount(1);
                    int callId = MtcConstants.INVALIDID;
                    try {
                        JSONObject eventParam = (JSONObject) (new JSONTokener(intent.getStringExtra("extra_info"))).nextValue();
                        callId = eventParam.getInt("MtcCallIdKey");
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    Callback callback = getActiveCallback();
                    if (callback != null) {
                        callback.ebCallDelegateOutgoing(callId);
                    }
                }
            };
            broadcastManager.registerReceiver(outgoingReceiver, new IntentFilter("MtcCallOutgoingNotification"));
        }

        if (alertedReceiver == null) {
            alertedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    JLog.d(tag, EbCallDelegate.context.getResources().getString(R.string.call_alerted_notification));
                    int callId = MtcConstants.INVALIDID;
                    int alertType;
                    try {
                        JSONObject eventParam = (JSONObject) (new JSONTokener(intent.getStringExtra("extra_info"))).nextValue();
                        callId = eventParam.getInt("MtcCallIdKey");
                        alertType = eventParam.getInt("MtcCallAlertTypeKey");
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    Callback callback = getActiveCallback();
                    if (callback != null) {
                        callback.ebCallDelegateAlerted(callId, alertType);
                    }
                }
            };
            broadcastManager.registerReceiver(alertedReceiver, new IntentFilter("MtcCallAlertedNotification"));
        }

        if (connectingReceiver == null) {
            connectingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    JLog.d(tag, EbCallDelegate.context.getResources().getString(R.string.call_connecting_notification));
                    int callId = MtcConstants.INVALIDID;
                    try {
                        JSONObject eventParam = (JSONObject) (new JSONTokener(intent.getStringExtra("extra_info"))).nextValue();
                        callId = eventParam.getInt("MtcCallIdKey");
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
            };
            broadcastManager.registerReceiver(connectingReceiver, new IntentFilter("MtcCallConnectingNotification"));
        }

        if (talkingReceiver == null) {
            talkingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    JLog.d(tag, EbCallDelegate.context.getResources().getString(R.string.call_talking_notification));
                    int callId = MtcConstants.INVALIDID;
                    try {
                        JSONObject eventParam = (JSONObject) (new JSONTokener(intent.getStringExtra("extra_info"))).nextValue();
                        callId = eventParam.getInt("MtcCallIdKey");
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    Callback callback = getActiveCallback();
                    if (callback != null) {
                        callback.ebCallDelegateTalking(callId);
                    }
                }
            };
            broadcastManager.registerReceiver(talkingReceiver, new IntentFilter("MtcCallTalkingNotification"));
        }

        // Fires when the local side ends a call; the termed receiver below handles remote ends
        // with the same counting rule.
        if (didTermReceiver == null) {
            didTermReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    JLog.d(tag, EbCallDelegate.context.getResources().getString(R.string.call_term_notification));
                    //如果当前有多个通话已挂断，直接跳出
                    if (getCallCount() == 1) {
                        int callId = 0;
                        int statusCode;
                        String description = null;
                        // A payload that fails to parse returns before the reset below, so the
                        // count stays at 1.
                        try {
                            JSONObject eventParam = (JSONObject) (new JSONTokener(intent.getStringExtra("extra_info"))).nextValue();
                            callId = eventParam.getInt("MtcCallIdKey");
                            statusCode = eventParam.getInt("MtcCallStatusCodeKey");
                            description = eventParam.optString("MtcCallDescriptionKey", null);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                        Callback callback = getActiveCallback();
                        if (callback != null) {
                            callback.ebCallDelegateDidTerm(callId, statusCode, description);
                        }
                        // The count is reset whether or not a callback is present.
                        setCallCount(0);
                    } else {
                        decrementCallCount();
                    }
                }
            };
            broadcastManager.registerReceiver(didTermReceiver, new IntentFilter("MtcCallDidTermNotification"));
        }

        if (termedReceiver == null) {
            termedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    JLog.d(tag, EbCallDelegate.context.getResources().getString(R.string.call_termed_notification));
                    // Unlike the did-term receiver, the count is cleared before parsing, so even a
                    // malformed payload leaves it at 0.
                    if (getCallCount() == 1) {
                        setCallCount(0);
                        int callId = 0;
                        int statusCode;
                        String description = null;
                        try {
                            JSONObject eventParam = (JSONObject) (new JSONTokener(intent.getStringExtra("extra_info"))).nextValue();
                            callId = eventParam.getInt("MtcCallIdKey");
                            statusCode = eventParam.getInt("MtcCallStatusCodeKey");
                            description = eventParam.optString("MtcCallDescriptionKey", null);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                        android.util.Log.d(tag, "1");
                        Callback callback = getActiveCallback();
                        if (callback != null) {
                            android.util.Log.d(tag, "2");
                            callback.ebCallDelegateTermed(callId, statusCode, description);
                            JLog.d(tag, "已经执行通话被挂断回调");
                        }
                    } else {
                        decrementCallCount();
                    }
                }
            };
            broadcastManager.registerReceiver(termedReceiver, new IntentFilter("MtcCallTermedNotification"));
        }

        // With no listener present, audio input and output are stopped here so capture and
        // playback do not outlive the logged-out session.
        if (logoutReceiver == null) {
            logoutReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Callback callback = getActiveCallback();
                    if (callback != null) {
                        callback.ebCallDelegateLogouted();
                    } else {
                        ZmfAudio.inputStopAll();
                        ZmfAudio.outputStopAll();
                    }
                }
            };
            broadcastManager.registerReceiver(logoutReceiver, new IntentFilter("MtcLogoutedNotification"));
        }

        // Registered on the same logout action as logoutReceiver, so audio is stopped on every
        // logout whether or not a listener is present.
        if (logoutAudioReceiver == null) {
            logoutAudioReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    ZmfAudio.inputStopAll();
                    ZmfAudio.outputStopAll();
                }
            };
            broadcastManager.registerReceiver(logoutAudioReceiver, new IntentFilter("MtcLogoutedNotification"));
        }

        return 1;
    }

    /**
     * A non-null callback replaces the previous one; passing null clears it and starts the call
     * activity for each queued pending id, then empties the queue so no id is started twice.
     */
    public static void setCallback(Callback callback) {
        callbackRef = callback == null ? null : new WeakReference<Callback>(callback);
        if (callback == null && pendingCallIds != null) {
            for (int callId : pendingCallIds) {
                EbCallDelegate.startCallActivity(callId);
            }
            pendingCallIds = null;
        }
    }

    /**
     * Returns null when no listener was set or the referenced one has been garbage collected,
     * which is why every receiver null-checks the result.
     */
    public static Callback getActiveCallback() {
        return getCallback();
    }

    public static Callback getCallback() {
        return callbackRef == null ? null : callbackRef.get();
    }


    /**
     * Returns the value just stored.
     */
    public static String setPeerNumber(String Number) {
        peerNumber = Number;
        return peerNumber;
    }

    public static String getPeerNumber() {
        return peerNumber;
    }

    public static int setCallCount(int nums) {
        callCount = nums;
        return callCount;
    }

    public static int getCallCount() {
        return callCount;
    }

    /**
     * Post-increment: returns the count before adding one, e.g. 0 when going from 0 to 1.
     */
    public static int incrementCallCount() {
        return (callCount++);
    }

    /**
     * Post-decrement: returns the count before subtracting one.
     */
    public static int decrementCallCount() {
        return (callCount--);
    }

    /**
     * Returns an empty string instead of querying the engine when initialisation failed.
     */
    public static String getPeerNum(int callId) {
        if (EbDelegate.sInitState != EbLoginDelegate.InitStat.Meb_INIT_FAIL) {
            return MtcCall.Mtc_CallGetPeerName(callId);
        } else {
            Log.e(tag, context.getResources().getString(R.string.getpeernum_excute_fail));
            return "";
        }
    }

    /**
     * Places a video call to a URI built from num and returns the engine's result, or INVALIDID
     * without contacting the engine when initialisation failed.
     */
    public static int call(String num) {
        if (EbDelegate.sInitState != EbLoginDelegate.InitStat.Meb_INIT_FAIL) {
            long userCookie = 0;
            boolean video = true;
            boolean getCallId = false;
            return MtcCall.Mtc_Call(MtcUser.Mtc_UserFormUri(3, num), userCookie, video, getCallId);
        } else {
            Log.e(tag, context.getResources().getString(R.string.call_excute_fail));
            return MtcConstants.INVALIDID;
        }
    }

    /**
     * Sends an alert for an incoming call with a fixed alert type and no SDP; on failed
     * initialisation it only logs.
     */
    public static void alert(int callId) {
        if (EbDelegate.sInitState != EbLoginDelegate.InitStat.Meb_INIT_FAIL) {
            long userCookie = 0;
            int alertType = 2001;
            boolean sendSdp = false;
            MtcCall.Mtc_CallAlert(callId, userCookie, alertType, sendSdp);
        } else {
            Log.e(tag, context.getResources().getString(R.string.alert_excute_fail));
        }
    }

    /**
     * Answers with audio only and, unlike the other helpers, does not check the init state first;
     * if the engine does not return ZOK the call is terminated with reason 1000 so it is not left
     * ringing.
     */
    public static void answer(int callId) {
        JLog.d(tag, context.getResources().getString(R.string.answer_called) + callId);
        long userCookie = 0;
        boolean audio = true;
        boolean video = false;
        int retAnswer = MtcCall.Mtc_CallAnswer(callId, userCookie, audio, video);
        if (MtcConstants.ZOK != retAnswer) {
            MtcCall.Mtc_CallTerm(callId, 1000, "");
            JLog.d(tag, context.getResources().getString(R.string.answer_error) + callId);
        }
    }

    /**
     * Sends one DTMF digit in-band; the three-argument overload lets the caller choose the mode.
     */
    public static void dtmf(int callId, int value) {
        if (EbDelegate.sInitState != EbLoginDelegate.InitStat.Meb_INIT_FAIL) {
            boolean inband = true;
            MtcCall.Mtc_CallDtmf(callId, value, inband);
        } else {
            Log.e(tag, context.getResources().getString(R.string.dtmf_excute_fail));
        }
    }

    /**
     * Ends the given call with reason 1000, the same reason answer uses when answering fails; on
     * failed initialisation it only logs.
     */
    public static void droped(int callId) {
        if (EbDelegate.sInitState != EbLoginDelegate.InitStat.Meb_INIT_FAIL) {
            MtcCall.Mtc_CallTerm(callId, 1000, "");
        } else {
            Log.e(tag, context.getResources().getString(R.string.droped_excute_fail));
        }
    }

    /**
     * NEW_TASK is required because the saved context may not be an activity, and CLEAR_TOP with
     * SINGLE_TOP reuse an existing call activity so it receives the new call id instead of
     * stacking another screen. A null activity class from init leaves the intent without a target
     * component.
     */
    public static void startCallActivity(int callId) {
        Intent intent = new Intent(context, callActivityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("call_id", callId);
        intent.putExtra("comefrom", "frompeer");
        context.startActivity(intent);
    }

    /**
     * The path the incoming receiver takes once its delayed check finds the call still live.
     */
    public static void openCallScreen(int callId) {
        startCallActivity(callId);
    }

    /**
     * Set by init on every call, including with null, which then makes init return 0.
     */
    public static void setCallActivityClass(Class<?> clazz) {
        callActivityClass = clazz;
    }

    /**
     * Same init-state guard as the two-argument dtmf, but with the in-band or out-of-band choice
     * supplied by the caller.
     */
    public static void dtmf(int callId, int value, boolean inband) {
        if (EbDelegate.sInitState != EbLoginDelegate.InitStat.Meb_INIT_FAIL) {
            MtcCall.Mtc_CallDtmf(callId, value, inband);
        } else {
            Log.e(tag, context.getResources().getString(R.string.dtmf_excute_fail));
        }
    }

}
