package app.voip;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.text.TextUtils;
import android.util.Log;

import com.evrovan.ebauth.biz.EbAuthDelegate;
import com.evrovan.ebauth.biz.auth.OnAuthLoginListener;
import com.evrovan.ebauth.biz.auth.OnAuthPNListener;
import com.evrovan.ebauth.biz.auth.OnTokenListener;
import com.evrovan.ebauth.biz.util.AuthPrefs;
import com.evrovan.ebjar.EbCallDelegate;
import com.evrovan.ebjar.EbDelegate;
import com.evrovan.ebjar.EbLoginDelegate;

import java.lang.ref.WeakReference;

/**
 * 网络电话管理: joins the auth SDK (EbAuthDelegate: trusted login, one-tap number auth, token)
 * with the VoIP SDK delegates (EbLoginDelegate: SIP login / logout, EbCallDelegate: calls), and
 * keeps the call service state the call screens read (registered, package and trust status,
 * ringing, mute, speaker).
 */
public class VoipManager implements EbLoginDelegate.LoginCallback {

    public static final String TAG = "VoipManager";

    /**
     * AES key and IV of the SMS contents (the auth SDK's key, sent to the server at login).
     */
    public static String cipherKey = "";
    public static String cipherIv = "";

    private static VoipManager instance;

    public interface VoipListener {
        void onVoipReady();

        void onLoginFailed(int errorCode, String message);

        void onVoipError(int errorCode, String message);

        void onAuthCodeSuccess();
    }

    public interface ConfirmCallback {
        void onConfirm();

        default void onCancel() {
        }
    }

    private Context context;
    private WeakReference<VoipListener> listenerRef;
    private String number;
    private String voipToken;
    private boolean registered;
    private int status;
    private int callMinutes;
    private int packageStatus;
    private int trustedStatus;
    private boolean callActive;
    private boolean muted;
    private boolean speakerOn;
    private Ringtone ringtone;

    public static synchronized VoipManager getInstance() {
        if (instance == null) {
            instance = new VoipManager();
        }
        return instance;
    }

    /**
     * Starts the auth SDK and the VoIP SDK (login and call delegates; incoming calls open
     * callActivity).
     */
    public static void init(Context context, Class<?> callActivity, boolean debug) {
        VoipManager vm = getInstance();
        vm.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        EbAuthDelegate.setDebugMode(debug);
        int authState = EbAuthDelegate.init(vm.context);
        cipherKey = AuthPrefs.getAesKey(vm.context);
        cipherIv = AuthPrefs.getAesIv(vm.context);
        EbDelegate.sInitState = EbLoginDelegate.init(vm.context);
        EbLoginDelegate.setLoginCallback(vm);
        EbCallDelegate.init(vm.context, callActivity);
        Log.i(TAG, "init auth=" + authState + " voip=" + EbDelegate.sInitState);
    }

    /**
     * True when the VoIP SDK started (init succeeded).
     */
    public static boolean isEnabled() {
        return EbDelegate.sInitState == EbLoginDelegate.InitStat.Meb_INIT_SUCCESS;
    }

    /**
     * Resets the one-tap auth token and logs the VoIP session out; with relogin, registers number
     * again.
     */
    public static void resetToken(String number, VoipListener listener, boolean relogin) {
        VoipManager vm = getInstance();
        EbAuthDelegate.initAliPNAuth();
        vm.logout();
        if (relogin && !TextUtils.isEmpty(number)) {
            vm.register(number, listener);
        }
    }

    public static void logout(String number, VoipListener listener, boolean relogin) {
        resetToken(number, listener, relogin);
    }

    public void getToken(OnTokenListener listener) {
        EbAuthDelegate.getToken(listener);
    }

    /**
     * Logs in to VoIP with the app server's token as key, as the last registered number.
     */
    public boolean login(String token) {
        if (!TextUtils.isEmpty(token)) {
            voipToken = token;
        }
        String user = !TextUtils.isEmpty(number) ? number : AuthPrefs.getAutoLoginNumber(context);
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(voipToken)) {
            Log.i(TAG, "login skipped: no number or token");
            return false;
        }
        number = user;
        return EbLoginDelegate.login(user, voipToken);
    }

    /**
     * Trusted login of number with the auth server, then VoIP login with the auth code.
     */
    public void login(final String number, VoipListener listener) {
        this.number = number;
        setListener(listener);
        EbAuthDelegate.AuthloginByTrust(number, authLoginListener);
    }

    /**
     * Registers number for the call service: trusted login when the number has a saved login,
     * else one-tap number auth; then VoIP login.
     */
    public void register(final String number, VoipListener listener) {
        if (AuthPrefs.isAutoLogin(context, number)) {
            login(number, listener);
            return;
        }
        this.number = number;
        setListener(listener);
        EbAuthDelegate.phoneNumberAuth(number, authPNListener);
    }

    private final OnAuthLoginListener authLoginListener = new OnAuthLoginListener() {
        @Override
        public void ebAuthOk(String authcode, String deadline) {
            Log.i(TAG, "auth ok, deadline=" + deadline);
            loginVoip(authcode);
        }

        @Override
        public void ebAuthFailed(int code, String description) {
            Log.i(TAG, "auth failed " + code + " " + description);
            VoipListener listener = getListener();
            if (listener != null) {
                listener.onVoipError(code, description);
            }
        }
    };

    private final OnAuthPNListener authPNListener = new OnAuthPNListener() {
        @Override
        public void ebAuthPNOk(String token, String authcode, String deadline) {
            Log.i(TAG, "number auth ok, deadline=" + deadline);
            loginVoip(authcode);
        }

        @Override
        public void ebAuthPNFailed(String code, String token, String description) {
            Log.i(TAG, "number auth failed " + code + " " + description);
            VoipListener listener = getListener();
            if (listener != null) {
                int errorCode;
                try {
                    errorCode = Integer.parseInt(code);
                } catch (NumberFormatException e) {
                    errorCode = -1;
                }
                listener.onVoipError(errorCode, description);
            }
        }
    };

    private void loginVoip(String key) {
        if (!EbLoginDelegate.login(number, key)) {
            VoipListener listener = getListener();
            if (listener != null) {
                listener.onLoginFailed(-1, "login not started");
            }
        }
    }

    @Override
    public void ebLoginResult(int resultCode, String reason) {
        registered = resultCode == 0;
        VoipListener listener = getListener();
        if (listener == null) {
            return;
        }
        if (registered) {
            listener.onVoipReady();
        } else {
            listener.onLoginFailed(resultCode, reason);
        }
    }

    @Override
    public void ebLogoutOk() {
        registered = false;
    }

    @Override
    public void ebLogouted() {
        registered = false;
    }

    /**
     * Brings the VoIP login back (with the saved token) when it is not registered; a registered
     * session reports ready at once.
     */
    public void start(VoipListener listener) {
        if (listener != null) {
            setListener(listener);
        }
        EbLoginDelegate.enterForeground();
        if (registered) {
            if (listener != null) {
                listener.onVoipReady();
            }
            return;
        }
        login(voipToken);
    }

    public void logout() {
        registered = false;
        EbLoginDelegate.logout();
    }

    public void logoutVoip(VoipListener listener) {
        setListener(listener);
        logout();
    }

    public boolean isRegistered() {
        return registered;
    }

    /**
     * The call package state (package status: 0 none, 1 bought not active, 2 abnormal, 3 and 4
     * active).
     */
    public int getCallState() {
        return packageStatus;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getCallMinutes() {
        return callMinutes;
    }

    public void setCallMinutes(int callMinutes) {
        this.callMinutes = callMinutes;
    }

    public void setPackageStatus(int packageStatus) {
        this.packageStatus = packageStatus;
    }

    public void setTrustedStatus(int trustedStatus) {
        this.trustedStatus = trustedStatus;
    }

    public int getTrustedStatus() {
        return trustedStatus;
    }

    public void setCallListener(EbCallDelegate.Callback callback) {
        EbCallDelegate.setCallback(callback);
    }

    /**
     * A call in progress puts the audio in communication mode; ending it restores the normal
     * mode, the microphone and the earpiece.
     */
    public void setCallActive(boolean active) {
        callActive = active;
        AudioManager am = audioManager();
        if (am == null) {
            return;
        }
        if (active) {
            stopRinging();
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            am.setMode(AudioManager.MODE_NORMAL);
            setMuted(false);
            setSpeakerOn(false);
        }
    }

    public boolean isCallActive() {
        return callActive;
    }

    public void setRinging(boolean ringing) {
        if (!ringing) {
            stopRinging();
            return;
        }
        if (context == null || (ringtone != null && ringtone.isPlaying())) {
            return;
        }
        ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        if (ringtone != null) {
            ringtone.play();
        }
    }

    public void stopRinging() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        AudioManager am = audioManager();
        if (am != null) {
            am.setMicrophoneMute(muted);
        }
    }

    public boolean isSpeakerOn() {
        return speakerOn;
    }

    public void setSpeakerOn(boolean speakerOn) {
        this.speakerOn = speakerOn;
        AudioManager am = audioManager();
        if (am != null) {
            am.setSpeakerphoneOn(speakerOn);
        }
    }

    private AudioManager audioManager() {
        return context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    private void setListener(VoipListener listener) {
        listenerRef = listener == null ? null : new WeakReference<VoipListener>(listener);
    }

    private VoipListener getListener() {
        return listenerRef == null ? null : listenerRef.get();
    }
}
