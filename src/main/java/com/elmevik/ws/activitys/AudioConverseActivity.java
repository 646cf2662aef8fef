/*
 * Runs one voice call screen for either an incoming or an outgoing call through EbCallDelegate,
 * with buttons to answer, reject, hang up, mute and switch the speaker. SDK callbacks and
 * background lookups never touch views directly; they post numbered messages to a WeakHandler,
 * which updates the UI on the main thread: 2 connected, 4 contact name, 63 number area, 48 ended,
 * 49 close. callId ties SDK events to this call and is reset to -1 once the call ends. callLog
 * collects a compact trace of state changes and events, which is flushed to the app log when the
 * call ends.
 */
package com.elmevik.ws.activitys;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import com.base.abs.BaseActivity;
import com.base.abs.BaseVoipActivity;
import com.base.widget.HomeTab;
import com.evrovan.ebjar.EbCallDelegate;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import app.model.CallLog;
import app.model.RegionInfo;
import app.model.UserAccount;

import app.common.Logger;

import app.base.JsonCallback;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import app.voip.VoipManager;

/**
 * 音频通话界面
 *
 */

@ContentView(R.layout.activity_audio_converse)
public class AudioConverseActivity extends BaseVoipActivity implements View.OnClickListener, EbCallDelegate.Callback {

    @ViewInject(R.id.tv_name)
    public TextView nameView;
    @ViewInject(R.id.tv_duration)
    public Chronometer durationTimer;
    @ViewInject(R.id.tab_answer)
    public HomeTab answerTab;
    @ViewInject(R.id.tab_term)
    public HomeTab termTab;
    @ViewInject(R.id.tab_endcall)
    public HomeTab endCallTab;
    @ViewInject(R.id.tab_mute)
    public HomeTab muteTab;
    @ViewInject(R.id.tab_speaker)
    public HomeTab speakerTab;
    public String phoneNumber;
    public String contactName;
    /**
     * -1 means no live call; callbacks carrying any other id are ignored, and onDestroy drops the
     * call only while this is non-negative.
     */
    public int callId = -1;
    public boolean incoming = false;
    /**
     * Last value passed to updateCallState, or -1 for an unknown status; case 63 reads it to show
     * the area only while ringing.
     */
    public int callState = -1;
    public BaseActivity.WeakHandler handler;
    /**
     * Trace text such as "voip[token][>>number,id],->2,{Conn#id}->1,(00:12)", written out as a
     * whole when the call ends.
     */
    public StringBuilder callLog = new StringBuilder(128);
    /**
     * Set only by ebCallDelegateTalking for the matching id; it decides whether a duration is
     * stored and whether an unanswered end is recorded.
     */
    public boolean connected = false;
    /**
     * Created lazily in initCallUi, so onClick and the end callbacks assume onCreate has already
     * run it.
     */
    public CallLog callController;


    /**
     * 根据不同的状态更新UI状态
     * 0:来电待接听 1:通话中 2:呼出中 3:正在结束
     */
    public final void updateCallState(int status) {
        // Every requested status is traced, including unknown ones, before the default branch
        // resets callState.
        callLog.append("->").append(status).append(",");
        callState = status;


        switch (status) {
            case 0:
                speakerTab.setVisibility(View.GONE);
                endCallTab.setVisibility(View.GONE);
                muteTab.setVisibility(View.GONE);
                answerTab.setVisibility(View.VISIBLE);
                termTab.setVisibility(View.VISIBLE);
                break;

            case 1:
                speakerTab.setVisibility(View.VISIBLE);
                endCallTab.setVisibility(View.VISIBLE);
                muteTab.setVisibility(View.VISIBLE);
                answerTab.setVisibility(View.GONE);
                termTab.setVisibility(View.GONE);
                break;

            case 2:
                speakerTab.setVisibility(View.GONE);
                endCallTab.setVisibility(View.VISIBLE);
                muteTab.setVisibility(View.GONE);
                answerTab.setVisibility(View.GONE);
                termTab.setVisibility(View.GONE);
                durationTimer.setText(R.string.tip_call_calling);
                break;

            // Ending disables the hang-up, reject and answer buttons and leaves all tabs visible, so
            // none of them can be pressed again while the end message is handled.
            case 3:
                endCallTab.setEnabled(false);
                termTab.setEnabled(false);
                answerTab.setEnabled(false);
                break;

            default:
                // Unknown codes change no views and leave callState at -1.
                callState = -1;
                break;
        }
    }

    /**
     * 初始化用于异步线程唤醒主线程的handler
     */
    public final void initHandler() {
        // Bound to this activity through the base WeakHandler; all UI updates from SDK callbacks
        // and worker threads pass through it.
        handler = new BaseActivity.WeakHandler(this) {

            @Override
            public void handleMessage(@NonNull Message message) {
                switch (message.what) {
                    //通话建立
                    case 2:
                        // The duration clock starts only when the SDK reports talking, so the
                        // ringing or dialling time is not counted.
                        durationTimer.setBase(SystemClock.elapsedRealtime());
                        durationTimer.start();
                        updateCallState(1);
                        break;
                    //关闭当前界面
                    case 49:
                        // Reached one second after message 48 has been handled.
                        if (callController != null) {
                            callController.release();
                        }
                        Logger.info("eb", "UI recv." + "close");
                        finish();
                        break;
                    //获取联系人名字
                    case 4:
                        contactName = ((String) message.obj);
                        // An empty name keeps the current label, which is the number or the callId
                        // text.
                        if (TextUtils.isEmpty(contactName)) return;

                        if (callController != null) {
                            callController.nickName = contactName;
                        }
                        nameView.setText(contactName);
                        break;
                    //号码归属地查询结果
                    case 63:
                        String phoneArea = (String) message.obj;
                        if (TextUtils.isEmpty(phoneArea)) return;
                        // After the call connects, or while dialling out, the same Chronometer
                        // shows the duration or a status text, so a late area result is dropped
                        // rather than overwrite it.
                        if (callState == 0) {
                            durationTimer.setText(phoneArea);
                        }

                        break;
                    //通话结束
                    case 48:

                        // Clears pending work such as a queued name or area message before the
                        // close is scheduled below.
                        removeCallbacksAndMessages(null);
                        durationTimer.stop();
                        //将对话时间拼接到通话日志
                        callLog.append("(")
                                .append(durationTimer.getText().toString()).append(")");
                        App.clearLog();
                        App.appendLog(callLog.toString());
                        App.flushLog();


                        // arg1 is -1 when posted from ebCallDelegateLogouted and -2 when
                        // placeOrAcceptCall fails to dial; any other value, including the default
                        // 0, shows the normal ended text.
                        switch (message.arg1) {
                            case -1:
                                durationTimer.setText("LoginFail");
                                break;
                            case -2:
                                durationTimer.setText("DailFail");
                                break;
                            default:
                                durationTimer.setText(R.string.tip_call_ended);
                                break;
                        }
                        //1秒后关闭自身
                        AudioConverseActivity.this.handler.sendEmptyMessageDelayed(49, 1000L);
                        setProximityEnabled(false);

                        VoipManager.getInstance().setCallActive(false);
                        // Elapsed time since the base was set in case 2; for example a base of
                        // 10000 ms and a current time of 75000 ms gives 65000 ms. The base is
                        // meaningful only once connected, which is why the value is stored only
                        // then.
                        long duration = SystemClock.elapsedRealtime() - durationTimer.getBase();
                        if (connected) {
                            callController.setDuration(duration);
                        }
                        break;

                    default:
                        break;
                }
            }
        };

    }

    /**
     * 根据对话进行时和通话状态刷新对话界面
     */
    public final void initCallUi() {
        // Kept if it already exists, so a repeated call does not lose the recorded answer or end
        // state.
        if(callController == null) {
            callController = new CallLog(incoming);
        }

        // Label fallback order: contact name, then number, then the id, so no number and callId 7
        // shows "callId:7".
        if (!TextUtils.isEmpty(contactName)) {
            nameView.setText(contactName);

        } else {
            if (!TextUtils.isEmpty(phoneNumber)) {
                nameView.setText(phoneNumber);

            } else {
                nameView.setText("callId:" + callId);

            }
        }
        // Must run after placeOrAcceptCall, which sets incoming, phoneNumber and callId from the
        // intent or from the SDK.
        if (incoming) {
            updateCallState(0);
            lookupPhoneArea();

        } else {
            callController.onCallOut();
            updateCallState(2);
        }

        callController.phone = phoneNumber;
        callController.nickName = contactName;
    }

    /**
     *  处理通话的两种情况
     */
    public final void placeOrAcceptCall() {
        /**
         * 当该activity被设置为回调时，或者当有呼入由SDK分发到本activity时，根据对端主动还是本端呼出
         * 分别进入到来电接通和违电拨打电话的流程
         */
        EbCallDelegate.setCallback(this);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            //测试用
            if (bundle.getBoolean("TEST")) {
                // The TEST extra skips the SDK entirely: no call is placed, callId stays -1 and
                // the timer simply runs.
                phoneNumber = "10086";
                incoming = false;
                durationTimer.start();
                return;

            } else {
                String from = bundle.getString("comefrom");
                callId = bundle.getInt("call_id", -1);
                phoneNumber = bundle.getString("en_number");
                // Only "frompeer" (any case) marks an incoming call; a missing bundle or other
                // value dials out to en_number.
                incoming = "frompeer".equalsIgnoreCase(from);
            }

        }
        if (incoming) {
            // For incoming calls the number comes from the SDK by call id, replacing any en_number
            // extra.
            phoneNumber = EbCallDelegate.getPeerNum(callId);
            callLog.append("[<<").append(phoneNumber)
                    .append(",").append(callId).append("],");
            VoipManager.getInstance().setRinging(true);
            EbCallDelegate.alert(callId);

        } else {
            // The returned id becomes the key used to filter all later SDK callbacks.
            callId = EbCallDelegate.call(phoneNumber);
            callLog.append("[>>").append(phoneNumber)
                    .append(",").append(callId).append("],");

            // An id of -1 or 1 is treated as a failed dial and goes straight to the end message
            // with arg1 -2; this needs the handler, so initHandler must run first.
            if (callId != -1 && callId != 1) {
                VoipManager.getInstance().setCallActive(true);

            } else {
                Message message = handler.obtainMessage(48);
                message.arg1 = -2;
                message.sendToTarget();
            }
        }

    }

    /**
     * Looks up the contact name at once if contacts may already be read; any other missing
     * permission triggers one combined request with code 1, whose result handler repeats the
     * lookup.
     */
    public final void requestPermissionsIfNeeded() {
        boolean recordGranded = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        boolean audioGranded = ContextCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED;
        boolean contactGranded = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        boolean phoneGranded = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

        if (contactGranded) {
            lookupContactName();
        }
        if (!recordGranded || !audioGranded || !contactGranded || !phoneGranded) {
            ActivityCompat.requestPermissions(this, new String[]{
                                    Manifest.permission.RECORD_AUDIO
                                    , Manifest.permission.MODIFY_AUDIO_SETTINGS
                                    , Manifest.permission.READ_PHONE_STATE
                                    , Manifest.permission.READ_CONTACTS
                            }
                            , 1);
        }

    }

    /**
     * Runs a PhoneLookup query on the app thread pool and posts only a non-empty first display
     * name back as message 4; without a number it does nothing.
     */
    public final void lookupContactName() {
        if (TextUtils.isEmpty(phoneNumber)) return;

        App.threadPool.submit(new Runnable() {
            @Override
            public void run() {
                Uri lookupUri = ContactsContract.PhoneLookup.CONTENT_FILTER_URI.buildUpon()
                        .appendPath(phoneNumber).build();
                Cursor cursor = getContentResolver().query(lookupUri
                        , new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}
                        , null
                        , null
                        , null);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        String name = cursor.getString(0);
                        if (!TextUtils.isEmpty(name)) {
                            Message message = handler.obtainMessage(4);
                            message.obj = name;
                            message.sendToTarget();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closed in finally so the cursor is released even if reading the row throws.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });
    }

    public final void lookupPhoneArea() {
        // The number is URL-encoded, so symbols such as a leading plus stay within the query
        // parameter.
        String url = "https://cx.shouji.360.cn/phonearea.php?number=" + Uri.encode(phoneNumber);
        RequestParams params = new RequestParams(url);
        //设置缓存超时毫秒数
        params.setCacheMaxAge(1000);
        params.setConnectTimeout(3000);
        x.http().get(params, new JsonCallback(null, url) {
            @Override
            public void onSuccess(String result) {
                RegionInfo regionInfo = AudioConverseActivity.this.gson.fromJson(result, RegionInfo.class);
                // The handler is checked because the response can arrive after onDestroy has set
                // it to null.
                if (regionInfo != null && handler != null) {
                    String area = regionInfo.getData();
                    Message message = handler.obtainMessage(63);
                    message.obj = area;
                    handler.sendMessage(message);
                }
            }

        });
    }

    /**
     * Keeps the speaker tab in step with the proximity feature: speaker on turns proximity off,
     * and speaker off turns it back on.
     */
    public final void setSpeakerActivated(boolean activate) {
        speakerTab.setActivated(activate);
        setProximityEnabled(!activate);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserAccount account = App.requireInstance().getAccount();
        if (account != null) {
            callLog.append("voip[")
                    .append(account.getVoipToken())
                    .append("]");
            // Turns VoIP on for the account if it is off, using the same token, before the call is
            // set up.
            if (!account.isVoipOpend()) {
                App.requireInstance().updateVoip(true, account.getVoipToken());
            }
        }
        initHandler();
        // Starts with the speaker off and proximity on, before the user can press any tab.
        setSpeakerActivated(false);

        muteTab.setOnClickListener(this);
        speakerTab.setOnClickListener(this);
        endCallTab.setOnClickListener(this);
        termTab.setOnClickListener(this);
        answerTab.setOnClickListener(this);

        // Buttons are re-enabled here because the ending state (status 3) leaves them disabled.
        endCallTab.setEnabled(true);
        answerTab.setEnabled(true);
        termTab.setEnabled(true);
        // Order matters: the handler exists before dialling can fail, the call data exists before
        // the UI is built, and phoneNumber is set before the contact lookup.
        placeOrAcceptCall();
        initCallUi();
        requestPermissionsIfNeeded();
    }

    @Override
    public void onClick(View v) {
        // 按钮事件：接通、拒接、结束、静音、免提
        VoipManager voipManager = VoipManager.getInstance();
        int id = v.getId();
        switch (id) {
            case R.id.tab_answer:
                /*---接通---*/
                updateCallState(1);
                setSpeakerActivated(false);
                voipManager.setCallActive(true);
                EbCallDelegate.answer(callId);
                callController.onAnswer();
                break;
            case R.id.tab_term:
                // Rejecting records the term on the call log and then falls through into the same
                // ending steps as hanging up.
                callController.onTerm();
                /*---拒接---*/
            case R.id.tab_endcall:
                updateCallState(3);
                /*---结束---*/
                if (!connected && !incoming) {
                    callController.onEnd();
                }
                if (handler != null) {
                    handler.sendEmptyMessage(48);
                }

                // callId is not reset here, so if no term callback arrives, onDestroy drops this
                // id again.
                EbCallDelegate.droped(callId);
                Logger.debug("eb", "endCall:callId=" + callId);
                break;
            case R.id.tab_mute:
                /*---静音---*/
                boolean activated = !voipManager.isMuted();
                // Unmuting needs the microphone; without RECORD_AUDIO the request is shown and the
                // mute state stays as it was.
                if (!activated) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS}
                                , 1);
                        return;
                    }
                }

                muteTab.setActivated(activated);
                voipManager.setMuted(activated);
                break;
            case R.id.tab_speaker:
                /*---免提---*/
                boolean speakerOn = !voipManager.isSpeakerOn();
                voipManager.setSpeakerOn(speakerOn);
                setSpeakerActivated(speakerOn);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked, and both requests made here list RECORD_AUDIO first;
        // the base class is called only when that one was denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Logger.info("eb", "UI onRequestPermissionsResult getRecord.Audio.Permission");

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Repeats the contact lookup because the name could not be read before READ_CONTACTS was
        // granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            lookupContactName();
        }
        boolean recordGranded = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (!recordGranded) {
            showToastRes(R.string.tip_permission_voip);
        }
    }

    @Override
    public void onDestroy() {
        // A non-negative id means the SDK never reported termination, so the call is dropped
        // (unless the page is only recreated for a configuration change) and ringing and the
        // active flag are reset here.
        if (callId >= 0) {
            if (!isChangingConfigurations()) {
                EbCallDelegate.droped(callId);
            }
            callId = -1;
            VoipManager voipManager = VoipManager.getInstance();
            voipManager.stopRinging();
            voipManager.setCallActive(false);
        }
        EbCallDelegate.setCallback(null);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.clear();
            handler = null;
        }
        super.onDestroy();
    }

    @Override
    public void ebCallDelegateAlerted(int callId, int alertType) {
        //未实现的方法空实现
    }

    @Override
    public void ebCallDelegateOutgoing(int callId) {
        //未实现的方法空实现
    }

    /**
     * 对端挂断
     */
    @Override
    public void ebCallDelegateTermed(int callId, int errCode, String reason) {
        VoipManager voipManager = VoipManager.getInstance();
        voipManager.stopRinging();
        // "#" marks an event for this call and "_" one for another id; every event is traced, even
        // ones ignored below.
        callLog.append("{BTerm").append(this.callId == callId ? "#" : "_")
                .append(callId).append(",")
                .append(errCode).append(",")
                .append(reason).append("}");
        if (this.callId != callId) return;
        // Resetting the id stops onDestroy from dropping a call the peer has already ended.
        this.callId = -1;
        if (!connected && !incoming) {
            callController.onEnd();
        }

        if (handler != null) {
            handler.sendEmptyMessage(48);
        }
    }

    /**
     * 本端挂断
     */
    @Override
    public void ebCallDelegateDidTerm(int callId, int errCode, String reason) {
        VoipManager voipManager = VoipManager.getInstance();
        voipManager.stopRinging();
        callLog.append("{ATerm").append(this.callId == callId ? "#" : "_")
                .append(callId).append(",")
                .append(errCode).append(",")
                .append(reason).append("}");
        if (this.callId != callId) return;
        // Unlike a peer termination, this posts no end message, since the local hang-up in onClick
        // has already posted 48.
        this.callId = -1;
    }

    /**
     * 通话接通
     */
    @Override
    public void ebCallDelegateTalking(int callId) {
        VoipManager voipManager = VoipManager.getInstance();
        voipManager.stopRinging();
        callLog.append("{Conn").append(this.callId == callId ? "#" : "_")
                .append(callId).append("}");
        // Events for other ids are traced but do not mark this call connected.
        if (this.callId != callId) return;
        connected = true;
        if (handler != null) {
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * 本端登出
     */
    @Override
    public void ebCallDelegateLogouted() {
        if (handler != null) {
            // Logout ends the screen through the normal end path, with arg1 -1 so the status text
            // shows the login failure.
            Message message = handler.obtainMessage(48);
            message.arg1 = -1;
            message.sendToTarget();
        }
        callLog.append("{Logout}");
    }


}
