/*
 * Runs one session that finds a Bluetooth SIM box by MAC address, connects to it, reads which slot
 * it is on and writes the chosen number to it, adding operator data first when the number needs
 * it. startSession begins the flow, and each later step posts an integer code to the Handler;
 * handleMessage dispatches that code to the next method, so the BLE callbacks only post codes. All
 * steps read and update shared fields: sim, targetNumber, currentNumber, currentPosition,
 * macAddress, stage, scanning and startTime. Each command sent on its own first arms the 3536
 * timeout, and its callback removes that timeout. Failures go through finishWithMessage, which
 * releases BLE, queues slot-sync uploads and clears the Handler queue.
 */
package app.account;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import core.apdu.cmd.Cmds;

import com.base.widget.WaterWaveProgress;
import com.google.gson.reflect.TypeToken;
import com.inuker.bluetooth.library.search.SearchResult;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import app.model.PendingUpload;
import app.model.SimCommand;
import app.model.ApiResult;
import app.model.OperatorData;
import app.model.SimRecord;
import app.model.SimCard;

import app.util.AppSettings;
import app.util.NumberSyncManager;
import app.util.PayRequests;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import app.common.Logger;
import app.common.NetworkUtils;

import org.xutils.ex.DbException;
import org.xutils.x;

import app.ble.link.BleClient;
import app.ble.link.CommandCallback;
import app.ble.link.ConnectionCallback;
import app.ble.link.HexUtil;
import app.ble.link.PduAddress;
import app.ble.link.PduCodec;
import app.ble.link.ProgressCallback;

import app.base.BaseFragment;
import app.base.JsonCallback;

import app.dialog.Dialog2;
import app.dialog.DialogClickListener;
import app.dialog.DismissListener;

import app.ble.link.ScanListener;

import app.dialog.MessageDialog;

/**
 * BLE持卡写信息
 */
public class BleSimWriter<T extends BaseFragment> {
    /**
     * Held weakly so the writer does not keep a dead fragment alive; every method reads it again
     * and returns early when it is gone.
     */
    public WeakReference<T> viewRef;
    /**
     * Step codes posted here come back through handleMessage; clearing this Handler's queue
     * cancels every pending step and timeout at once.
     */
    public WeakReference<Handler> handlerRef;
    /**
     * Static, so all instances share it; the constructor sets it and startSession fills it again
     * if it is null. It stays null when the view was detached at the time of lookup.
     */
    public static String sysErrTip;
    /**
     * Uptime in ms when a timed step began; used for the durations in the log lines and set back
     * to 0 once logged.
     */
    public long startTime;
    public BleClient bleClient;
    public String macAddress;
    public SimCard sim;
    /**
     * targetNumber is the record to write; currentNumber is the record taken to be active in the
     * box, resolved by setTargetPosition or replaced by randomChangeNumber.
     */
    public SimRecord targetNumber = null, currentNumber = null;
    /**
     * True from the moment startScan launches a search until a match, a scan timeout or a
     * Bluetooth restart clears it; startScan refuses to start a second search while it is set.
     */
    public boolean scanning = false;
    public MessageDialog waveDialog;
    public ProgressDialog waitDialog;
    public WaterWaveProgress waveProgress;
    /**
     * stage is 1 while waiting for Bluetooth to be enabled, 2 during a scan and 3 once the device
     * is matched or already connected. onSearchStopped ignores stops at 3. currentPosition -1
     * means the box slot is unknown.
     */
    public int stage, currentPosition = -1;

    public BleSimWriter(@NonNull T view, @NonNull Handler handler) {
        if (view == null || handler == null) return;
        viewRef = new WeakReference<>(view);
        handlerRef = new WeakReference<>(handler);
        // One shared client per context; all commands below are addressed to it by macAddress.
        bleClient = BleClient.getInstance(view.getContext());
        scanning = false;
        // Needs the view attached, otherwise getString yields null and startSession tries again
        // later.
        sysErrTip = getString(R.string.tip_sys_err);
    }

    /**
     * 切换卡位
     */
    public final void changeNumber() {
        // Moves the box to targetNumber's slot. On success it records the slot, queues two pending
        // uploads and posts 175 after 200 ms, which closes the dialogs and reports the number as
        // used. On failure it ends the session through finishWithMessage.
        BaseFragment view = viewRef.get();
        Handler handler = handlerRef.get();
        if (view == null || handler == null) return;
        startTime = SystemClock.uptimeMillis();
        final int pos = targetNumber.getPosition();
        Logger.debug("send change cmd with pos=" + pos);
        // Prefers the command text synced for this SIM (command type 4 at this slot). When none
        // parses, it falls back to a change command built locally for the slot.
        PduAddress cmdAddress = PduAddress.parseText(NumberSyncManager.getCommand(sim.getSimId(), 4, pos));
        if (cmdAddress == null) {
            cmdAddress = PduAddress.fromBytes(Cmds.changeCmd(pos));
        }
        // Arms the command timeout; 40 travels in arg1 so the 3536 log names this step.
        scheduleTimeout(handler, 40);
        bleClient.sendApdu(macAddress, cmdAddress, new CommandCallback() {
            @Override
            public void onResult(CommandResult result) {
                handler.removeMessages(3536);
                PduCodec.PduResponse res = (PduCodec.PduResponse) result;
                Logger.debug("change result pos=" + pos);
                // A non-zero result still counts when the box is already on the target slot.
                // Example: pos 3, currentPosition 3, result 0x01 goes to the success branch.
                if (res != null && (res.result == 0x00 || pos == currentPosition)) {
                    Logger.debug(" change Number success[" + res.getTypeName() + "]");
                    // A negative index means the reply carried no slot, so the last known position
                    // is kept.
                    if (res.index >= 0) {
                        currentPosition = res.index;
                    }
                    PendingUpload task1 = PendingUpload.build(2, targetNumber);//同步卡位选择状态
                    if (task1 != null) task1.save();
                    // Queued even when the change succeeds, so the server learns the slot the box
                    // now sits on.
                    PendingUpload task2 = PendingUpload.build(sim.getSimId(), currentPosition);//静默同步盒子卡位
                    if (task2 != null) task2.save();

                    // The 200 ms delay lets the log lines below be written before case 175 runs.
                    handler.sendEmptyMessageDelayed(175, 200);
                    App.appendLog(String.format("#ChangeOK[%s,%s]:%sms", res.getTypeName(), currentPosition, (SystemClock.uptimeMillis() - startTime)));
                    App.flushLog();
                } else {
                    Logger.warn(" !change Number Fail:" + res);
                    String log = String.format("#ChangeFail[%s,%s]:%sms resp:%s,target:%s", res == null ? "" : res.getTypeName(), currentPosition, (SystemClock.uptimeMillis() - startTime), res, targetNumber);
                    finishWithMessage(getString(R.string.tip_change_fail), log);
                }
                startTime = 0;
            }
        });
    }

    @RequiresPermission("android.permission.BLUETOOTH")
    public final boolean ensureBluetooth() {
        // Returns true only when Bluetooth is already on. Otherwise it opens the system enable
        // dialog, posts 8536 as a recheck after 8536 ms and registers btStateReceiver for the
        // state change. The receiver and the recheck each call startScan again after
        // ensureBluetooth passes a second time.
        T view = viewRef.get();
        Handler handler = handlerRef.get();
        if (view == null || handler == null) return false;
        // True when the BLUETOOTH permission is missing, in spite of the name; the caller gets an
        // unchecked exception in that case.
        boolean scanPermission = ContextCompat.checkSelfPermission(view.getContext(), Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED;
        if (scanPermission) {
            throw new RuntimeException("NoPermission:ble & gps");
        }
        if (!bleClient.isBluetoothEnabled()) {
            // Marks the session as waiting for Bluetooth before the scan can start.
            stage = 1;
            view.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0x4009);
            handler.sendEmptyMessageDelayed(8536, 8536);
            Logger.debug("request open ble");
            // The receiver removes itself on STATE_ON; destroy also unregisters it and swallows
            // the IllegalArgumentException raised when it was already removed.
            view.getContext().registerReceiver(btStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            return false;
        }
        return true;
    }

    public boolean hasBlePermissions() {
        // Both Bluetooth and coarse location must be granted; a missing or detached view yields
        // false.
        T view = viewRef.get();
        if (view == null || view.isDetached()) return false;
        final Context context = view.getContext();
        boolean block = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
        boolean localion = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        return block && localion;
    }

    /**
     * Bit 1 selects the wait dialog and bit 2 the wave dialog, so 3 closes both. Clearing
     * waveProgress also makes isWaveShowing false and stops case 170 from updating a dead view.
     */
    public final void dismissDialogs(int mask) {
        if ((mask & 2) > 0) {
            if (waveDialog != null) waveDialog.dismiss();
            waveDialog = null;
            waveProgress = null;
        }
        if ((mask & 1) > 0) {
            if (waitDialog != null) {
                waitDialog.dismiss();
                waitDialog = null;
            }
        }
    }

    public final void setTargetPosition(int pos) {
        // Records the slot the box reported and resolves currentNumber for it. The lookup order is
        // the sim's current record, then valid records (the match also becomes the sim's current
        // one), then invalid records. A negative pos, such as the -1 from a failed read, changes
        // nothing.
        if (pos < 0) return;
        currentPosition = pos;
        if (sim == null) return;
        // A match here skips both scans and leaves the sim's current record as it is.
        SimRecord number = sim.getCurrentNumber();
        if (number != null && number.getPosition() == pos) {
            currentNumber = number;
            return;
        }
        //不是当前卡，在有效卡中查找符合条件的卡
        if (sim.getValidSize() > 0) {
            for (SimRecord snum : sim.getValidNumbers()) {
                if (snum.getPosition() == pos) {
                    currentNumber = snum;
                    sim.changeToCurrentNumber(snum);//同更新数据
                    break;
                }
            }
        }
        // 在无效卡里查符合条件的卡
        if (currentNumber == null && sim.getInvalidSize() > 0) {
            for (SimRecord snum : sim.getInvalidNumbers()) {
                if (snum.getPosition() == pos) {
                    currentNumber = snum;
                    break;
                }
            }
        }
    }

    public final String getString(@StringRes int resId) {
        // Returns null when the view is gone or detached; showToastText ignores such a value, and
        // the log strings accept it.
        T view = viewRef.get();
        if (view == null || view.isDetached()) return null;
        return view.getString(resId);
    }

    public final void reportNumberUsed() {
        // Marks targetNumber as current in the sim and stores the sim, wrapped in a success
        // result, as JSON under the number-use page key. Screens that read that key then see the
        // new number.
        sim.changeToCurrentNumber(targetNumber);
        ApiResult<SimCard> res = new ApiResult<>();
        res.addResult(sim);
        AppSettings.saveString("https://api.simcard.example/number/use/page?returnData=0", App.requireInstance().getGson().toJson(res));
        Handler handler = handlerRef.get();
        if (handler != null) {
            // 174 is not handled in handleMessage, so the owner of the Handler must react to it.
            // 2461 follows after 0x99A = 2458 ms and syncs the write status.
            handler.sendEmptyMessage(174);
            handler.sendEmptyMessageDelayed(2461, 0x99A);
        }
    }

    public final void dropNumberTable() {
        // Runs after a number write succeeds. It drops the locally stored SimCommand table, queues
        // a type-1 pending upload for the target and schedules the 2461 status sync after 2458 ms.
        targetNumber.getOrderCode();
        try {
            // A failure to drop the table is only printed, so the upload and sync below still go
            // ahead.
            x.getDb(AppSettings.daoConfig).dropTable(SimCommand.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        PendingUpload task = PendingUpload.build(1, targetNumber);
        if (task != null) task.save();
        Handler handler = handlerRef == null ? null : handlerRef.get();
        if (handler != null) handler.sendEmptyMessageDelayed(2461, 0x99A);
    }

    public boolean isWaveShowing() {
        // Holds while the wave dialog is up; its dismiss listener and dismissDialogs both null the
        // field.
        return waveProgress != null ;
    }

    public final void finishWithMessage(final String tip, String log) {
        // The common exit for failures and timeouts: it writes the log, releases every BLE link
        // and, when the slot is known, tells the server the box position. It then cancels all
        // pending steps and shows the tip.
        if (log != null) App.appendLog(log);
        App.flushLog();
        bleClient.releaseAll();
        // The range 0..15 is the one changeToPosition accepts; -1 (unknown) is excluded, so no
        // bogus slot is uploaded.
        if (currentPosition >= 0 && currentPosition <= 15 && targetNumber != null) {
            PendingUpload task1 = PendingUpload.build(sim.getSimId(), currentPosition);//静默同步盒子卡位
            if (task1 != null) task1.save();
            NumberSyncManager.syncWriteStatus(sim.getSimId());
        }
        final BaseFragment view = viewRef.get();
        final Handler handler = handlerRef.get();
        // Without a view or Handler there is nowhere to show a toast, so only the wait dialog is
        // closed, directly.
        if (view == null || handler == null) {
            dismissDialogs(1);
            return;
        }
        // Drops every queued step and timeout, so no later code can revive the session after it
        // ends.
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                BleSimWriter.this.dismissDialogs(3);
                // A null or empty tip, as passed by the operator failures, closes the dialogs
                // without a toast.
                if (view.isVisible() && !TextUtils.isEmpty(tip)) {
                    showToastText(tip);
                    // Blocks the Handler thread for 200 ms after the toast.
                    SystemClock.sleep(200);
                }
            }
        });
    }

    public boolean handleMessage(Message msg) {
        // Dispatches one step code and returns true when it consumed it. Unknown codes, such as
        // 173 and 174, and any call made after the view or Handler is gone return false, so the
        // owner can handle them.
        T view = viewRef.get();
        Handler handler = handlerRef.get();
        if (view == null || handler == null) return false;
        switch (msg.what) {
            //连接设备
            case 160: {
                // 160: a scan match found the device, and arg1 carries its RSSI for the connect
                // call.
                Logger.debug("try connecting...");
                startTime = SystemClock.uptimeMillis();
                bleClient.connect(macAddress, msg.arg1, connectionCallback);
                // The scan timeout is no longer needed; a connect timeout of 33237 ms replaces it.
                handler.removeMessages(15538);
                handler.sendEmptyMessageDelayed(33237, 33237);
                break;
            }
            //读到卡位后记录，再开始写卡
            case 162:
                // No break, on purpose: after recording the slot, control falls into 163 and
                // starts writing.
                setTargetPosition(msg.arg1);
            case 163: {
                // 163 is also posted directly by startSession when the device was already
                // connected, in which case the slot is not read again.
                if (view.isVisible() && targetNumber != null) {
                    Logger.debug("on bleWriteBegin: try write cmd");
                    startTime = SystemClock.uptimeMillis();
                    writeCurrentNumber();
                } else {
                    finishWithMessage(sysErrTip, targetNumber == null ? "[TargetNumberNull]" : "[ViewNotVisible]");
                    Logger.debug("on BleWriteBegin.Fail:v=" + view.isVisible()+",target="+targetNumber);
                }
                break;
            }
            //连接就绪，读取卡位
            case 161: {
                // 161: the link is ready. The connect time is logged, then the box slot is read,
                // which leads to 162.
                App.appendLog(String.format("#Connect#conTime:%sms", (SystemClock.uptimeMillis() - startTime)));
                startTime = 0;
                readSimPosition();
                break;
            }
            //扫描超时
            case 15538: {
                // 15538: the scan timed out, either through the delayed post or through
                // onSearchStopped forwarding it early.
                handler.removeMessages(15538);
                scanning = false;
                // The device may already be connected even though the scan saw nothing; writing
                // then goes ahead instead of reporting failure.
                if (targetNumber != null && bleClient.isDeviceReady(macAddress)) {
                    Logger.debug("on bleTimeout[SCAN]: device connected");
                    writeCurrentNumber();
                } else {
                    Logger.warn("BLE SCAN TIMEOUT");
                    showFailDialog(getString(R.string.tip_sim_no_found));
                }
                break;
            }
            //连接超时
            case 33237: {
                // 33237: the connect timed out, or a disconnect forwarded it early. A device that
                // turns out to be ready is still written to.
                if (!bleClient.isDeviceReady(macAddress)) {
                    Logger.warn("BLE CONN TIMEOUT");
                    showFailDialog(getString(R.string.tip_sim_connect_fail));
                } else {
                    if (targetNumber != null) {
                        Logger.debug("on bleTimeout[CONNECT]: device connected,try Write");
                        writeCurrentNumber();
                    } else {
                        Logger.debug("on bleTimeout[CONNECT]: connect=true,targetNum=" + targetNumber);
                    }
                }
                break;
            }
            //请求打开蓝牙后检查
            case 8536: {
                // 8536: the recheck posted by ensureBluetooth. If Bluetooth is still off, the
                // session stops with a tip and no dialogs.
                if (!bleClient.isBluetoothEnabled()) {
                    showToastRes(R.string.sc_head_tip);
                    dismissDialogs(3);
                    return true;
                }
                if (scanning) {
                    bleClient.stopScan();
                    scanning = false;
                    // These sleeps block the Handler thread for up to 1000 ms so the adapter can
                    // settle before scanning again.
                    SystemClock.sleep(200);
                }
                SystemClock.sleep(800);
                if (ensureBluetooth()) {
                    startScan();
                }
                break;
            }
            case 164: {
                // 164: the target shares a partition with the current number, so the box first
                // moves to another partition.
                randomChangeNumber();
                break;
            }
            case 166: {
                writeNumber();
                break;
            }
            case 167: {
                changeNumber();
                break;
            }
            case 165: {
                // 165 runs on the thread pool because writeOperatorData queries the database and
                // builds a long command list.
                App.threadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug("writeOperator");
                        writeOperatorData();
                    }
                });
                break;
            }
            case 168: {
                // 168: arg1 is the slot to select before asking the server for a command.
                changeToPosition(msg.arg1);
                break;
            }
            case 182: {
                // 182: obj is a write command string, either from the server or from the target
                // record.
                writeFallbackCmd((String) msg.obj);
                break;
            }
            //写卡完成
            case 175: {
                // 175: the write flow finished successfully.
                dismissDialogs(3);
                handler.removeMessages(175);
                reportNumberUsed();
                break;
            }
            case 2461: {
                handler.removeMessages(2461);
                // 2461: the delayed status sync posted by reportNumberUsed and dropNumberTable.
                NumberSyncManager.syncWriteStatus(sim.getSimId());
                break;
            }
            //写运营商进度
            case 170: {
                // Read once into a local because the wave dialog's dismiss listener can null the
                // field at any time.
                WaterWaveProgress pro = waveProgress;
                if (pro != null) pro.setProgress(msg.arg1);
                break;
            }
            //指令超时
            case 3536: {
                // 3536: a single command got no reply in time. arg1 names the step: 11 read slot,
                // 21 operator switch, 22 operator check, 23 random change, 30/31/32 writes, 40
                // slot change.
                handler.removeMessages(3536);
                finishWithMessage(getString(R.string.tip_change_fail), "bleTimeout[CMD(" + msg.arg1 + ")]");
                break;
            }
            default:
                return false;
        }
        return true;
    }

    public final void startScan() {
        //开始扫描
        if (!bleClient.isBluetoothEnabled()) {
            Logger.warn("scan fail: Bluetooth is closed");
            return;
        }
        Logger.debug("start scaning:" + !scanning);
        if (scanning) return;
        // An already connected device skips scanning: the connection callback is re-attached and,
        // if that succeeds, 161 is posted to read the slot at once.
        if (bleClient.isDeviceReady(macAddress)) {
            Handler handler = handlerRef.get();
            if (handler != null) {
                boolean ready = bleClient.setCallback(macAddress, connectionCallback);
                if (ready) {
                    handler.removeMessages(33237);
                    handler.sendEmptyMessage(161);
                }
            }
            return;
        }
        // Set before the search starts, so a second call during the scan returns at the check
        // above.
        scanning = true;
        showDialogs(1);
        // Stops any earlier search so that only this listener receives results.
        bleClient.stopScan();
        startTime = SystemClock.uptimeMillis();
        stage = 2;
        bleClient.startSearch(new ScanListener() {
            // gs collects devices whose name starts with "BSIMCA" and os all other non-matching
            // ones; both serve only the scan-timeout log.
            HashSet<BluetoothDevice> gs = new HashSet<>();
            HashSet<BluetoothDevice> os = new HashSet<>();
            boolean matched = false;

            @Override
            public void onDeviceFound(SearchResult data) {
                String name = data.getName();
                // The found address is reduced to uppercase hex without colons, so macAddress must
                // be stored in that form to match. For example, "aa:bb:cc:dd:ee:ff" becomes
                // "AABBCCDDEEFF".
                String mac = data.getAddress().replace(":", "").toUpperCase();
                int rssi = data.rssi;
                // The result is not used here.
                BleClient.rssiToDistance(rssi);
                boolean macMatched = TextUtils.equals(macAddress, mac);
                boolean gsim = name != null && name.startsWith("BSIMCA");
                // matched ensures that only the first report of the target posts 160; repeated
                // advertisements from the same device fall to the else branch.
                if (!matched && macMatched) {
                    matched = true;
                    stage = 3;
                    bleClient.stopScan();
                    long sTime = SystemClock.uptimeMillis() - startTime;
                    App.appendLog(String.format("#sTime:%sms", sTime));
                    startTime = 0;
                    Logger.debug("scanResult:" + macAddress + "  " + rssi);
                    Handler handler = handlerRef.get();
                    if (handler != null) {
                        handler.removeMessages(15538);
                        Message send = handler.obtainMessage(160);
                        send.arg1 = rssi;
                        send.sendToTarget();
                    }
                    scanning = false;
                } else {
                    (gsim ? gs : os).add(data.device);
                }
            }

            @Override
            public void onSearchStarted() {

            }

            @Override
            public void onSearchStopped() {
                //扫描结束且未找到设备时按扫描超时处理
                if (stage >= 3) return;

                Handler handler = handlerRef.get();
                // The timeout is forwarded only while it is still pending, so a timeout already
                // handled is not fired twice. It is sent at once instead of waiting out the full
                // delay.
                if (handler != null && handler.hasMessages(15538)) {
                    handler.removeMessages(15538);
                    handler.sendEmptyMessage(15538);
                }
                String lstr = "gsim=" + gs + ",other=" + os.size();
                Logger.debug("onBLEScanTimeout:" + lstr);
                long sTime = SystemClock.uptimeMillis() - startTime;
                App.appendLog(String.format("#ScanTimeout#sTime:%sms,%s", sTime, lstr));
                App.flushLog();
            }

            @Override
            public void onSearchCanceled() {

            }
        });
        Handler handler = handlerRef.get();
        // The scan timeout is 15538 ms, the same number as its message code.
        if (handler != null) handler.sendEmptyMessageDelayed(15538, 15538);
    }

    public final void writeCurrentNumber() {
        // Entry to the write phase after connecting. It resets the device's link state and checks
        // the target, then either opens the operator flow (wave dialog) or posts 166 to write the
        // number directly (wait dialog).
        BaseFragment view = viewRef.get();
        Handler handler = handlerRef.get();
        if (view == null || handler == null) return;
        if(bleClient!=null){
            bleClient.resetDevice(macAddress);
        }
        if (targetNumber == null) {
            finishWithMessage(sysErrTip, "#!!WriteCmdFail,targetNum==NULL");
            return;
        }
        int targetPos = targetNumber.getPosition();
        String id = targetNumber.getId();
        // A negative slot or an empty id means no command can be built, so the session ends here.
        if (targetPos < 0 || TextUtils.isEmpty(id)) {
            finishWithMessage(sysErrTip, "#!!Error Fail[cmdInit]," + "targetPos=" + targetPos + ",id=" + id + "]");
            return;
        }
        // Clears a leftover command timeout from the previous step before starting new ones.
        handler.removeMessages(3536);
        if (targetNumber.isNeedWriteOperator()) {
            Logger.debug("needWriteOperator");
            showDialogs(2);
            // Opening operator mode succeeds into checkOperator, which decides among 164, 165 and
            // 166.
            switchOperator(true);
        } else {
            Logger.debug("writeNumber");
            showDialogs(1);
            handler.sendEmptyMessage(166);
        }
    }

    public final void requestWriteNumber(String simId, String imei, String imsi, int boxPos) {
        // Asks the server for a write command. On success it posts 182 with the returned command,
        // or 167 to only change the slot when no command comes back. changeToPosition passes the
        // target id as simId, the sim id as imei and the ICCID it read as imsi.
        String type = imsi != null ? "03" : "01";
        // type is "03" when an ICCID was read and "01" otherwise.
        String url = String.format("https://api.simbox.example/number/bluetooth/write/v2.2?id=%s&cardNum=%s&type=%s&currentPosition=%s&imsi=%s", simId, imei, type, boxPos, imsi);
        x.http().post(PayRequests.buildPayParams(url), new JsonCallback(null, url) {
            @Override
            public void onSuccess(String data) {
                ApiResult<SimRecord> res = App.requireInstance().getGson().fromJson(data, new TypeToken<ApiResult<SimRecord>>() {
                }.getType());
                if (res == null || !res.isSuccess()) {
                    // A missing or unsuccessful reply goes to the base callback's failure
                    // handling, and no further step is posted.
                    super.onSuccessFail(res);
                    return;
                }
                Handler handler = handlerRef.get();
                if (handler == null) return;
                SimRecord target = res.getFirstItem();
                if (target != null && target.hasWriteCmd()) {
                    Message msg = handler.obtainMessage(182);
                    msg.obj = target.getWriteCmd();
                    msg.sendToTarget();
                } else {
                    handler.sendEmptyMessage(167);
                }
            }
        });
    }

    public final void randomChangeNumber() {
        // Reached from checkOperator when the target sits in the same partition as the current
        // number. It moves the box to a slot in another partition, then posts 165 to write
        // operator data. An existing valid record is preferred; otherwise any invalid record in
        // another partition is used.
        if (currentNumber == null) {
            Logger.warn("randomChange: can't found simCurrentNum");
            return;
        }
        SimRecord newNumber = null;
        if (sim.getValidSize() > 0) {
            for (SimRecord valid : sim.getValidNumbers()) {
                if (!valid.sharedPartition(currentNumber) && valid.isExist()) {
                    newNumber = valid;
                    break;
                }
            }
        }
        if (newNumber == null && sim.getInvalidSize() > 0) {
            for (SimRecord invalid : sim.getInvalidNumbers()) {
                if (!invalid.sharedPartition(currentNumber)) {
                    newNumber = invalid;
                    break;
                }
            }
        }
        if (newNumber != null) {
            BaseFragment view = viewRef.get();
            Handler handler = handlerRef.get();
            if (view == null || handler == null) return;
            final SimRecord record = newNumber;
            // Same command choice as changeNumber: the synced type-4 text first, then the locally
            // built change command.
            String changeCmd = NumberSyncManager.getCommand(sim.getSimId(), 4, record.getPosition());
            Logger.debug("changeNumberToRandomPos=" + record.getPosition() + ",data=" + record.getOperatorIndex() + "" + record.getOperatorMno());
            PduAddress cmdAdress = PduAddress.parseText(changeCmd);
            if (cmdAdress == null) cmdAdress = PduAddress.fromBytes(Cmds.changeCmd(record.getPosition()));
            scheduleTimeout(handler, 23);
            bleClient.sendApdu(macAddress, cmdAdress, new CommandCallback() {
                @Override
                public void onResult(CommandResult result) {
                    handler.removeMessages(3536);
                    PduCodec.PduResponse res = (PduCodec.PduResponse) result;
                    int tmpPos = record.getPosition();
                    Logger.debug("on send change result tmpPos=" + tmpPos);
                    if (res == null || res.result != 0x00) {
                        finishWithMessage(getString(R.string.tip_change_fail), String.format("#!!RandomChangeNumberFail:resp=%s:targetNum=%s", res, record));
                    } else {
                        Logger.debug(" change Number success:tmpPos[" + tmpPos + "-" + res.index + "]");
                        // The moved-to record becomes current, so later partition checks compare
                        // against it.
                        currentPosition = tmpPos;
                        currentNumber = record;
                        handler.sendEmptyMessage(165);
                    }
                }
            });
        } else {
            // When no record in another partition exists, the method only logs and no further step
            // is posted.
            App.appendLog("#!!Error Fail[Shouldn't there:RandomChange Fail: Can't found exist number in sim],");
            Logger.warn("!Shouldn't there:can't found other Number to RandomChange");
            App.flushLog();
        }
    }

    public final void readSimPosition() {
        // Reads the box state with the synced type-11 command, or falls back to an init command
        // with 4 random bytes. It then posts 162 with the reported slot, or -1 when the reply is
        // missing or failed.
        Handler handler = handlerRef.get();
        if (handler == null) return;
        String change = NumberSyncManager.getCommand(sim.getSimId(), 11, 0);
        PduAddress cmdAddress = PduAddress.parseText(change);
        if (cmdAddress == null) cmdAddress = PduAddress.fromBytes(Cmds.initCmd(NetworkUtils.randomBytes(4)));
        scheduleTimeout(handler, 11);
        bleClient.sendApdu(macAddress, cmdAddress, new CommandCallback() {
            @Override
            public void onResult(CommandResult result) {
                handler.removeMessages(3536);
                PduCodec.PduResponse res = (PduCodec.PduResponse) result;
                // index is a byte, so arg1 receives its signed value; setTargetPosition ignores
                // anything negative.
                byte npos = res != null && res.isSuccess() ? res.index : -1;
                Message sendMsg = handler.obtainMessage(162);
                sendMsg.arg1 = npos;
                sendMsg.sendToTarget();
            }
        });
    }

    public final void changeToPosition(final int newPos) {
        // Selects slot newPos and reads its card info, then asks the server for a fitting write
        // command. Out-of-range slots (outside 0..15) skip straight to 167.
        Handler handler = handlerRef.get();
        if (handler == null) return;
        if (newPos < 0 || newPos > 15) {
            handler.sendEmptyMessage(167);
            return;
        }
        String change = NumberSyncManager.getCommand(sim.getSimId(), 5, newPos);
        PduAddress cmdAdress = PduAddress.parseText(change);
        if (cmdAdress == null) cmdAdress = PduAddress.fromBytes(Cmds.selectCmd(newPos));
        scheduleTimeout(handler, 32);
        bleClient.sendApdu(macAddress, cmdAdress, new CommandCallback() {
            @Override
            public void onResult(CommandResult result) {
                handler.removeMessages(3536);
                PduCodec.PduResponse res = (PduCodec.PduResponse) result;
                String ccid = null;
                if (res != null && res.result == 0x00) {
                    PduCodec.SimFileInfo info = res.address;
                    if (info != null) {
                        ccid = info.iccid;
                        // The slot is taken only when the card info reports ready; otherwise
                        // currentPosition keeps its old value for the request.
                        if (info.isReady()) currentPosition = res.index;
                    }
                }
                // Runs even when the select failed; ccid is then null and the request goes out as
                // type "01".
                requestWriteNumber(targetNumber.getId(), sim.getSimId(), ccid, currentPosition);
            }
        });
    }

    public final void checkOperator() {
        // Reads the operator header of the target's partition and compares it with the target's
        // operator index plus MNO, to decide whether operator data must be written.
        final BaseFragment view = viewRef.get();
        final Handler handler = handlerRef.get();
        if (view == null || handler == null) return;
        final int cPos = targetNumber.getPartition();
        // A shared partition means operator data can't be written while that partition is active,
        // so 164 moves the box away first.
        boolean sharedPartition = currentNumber != null && cPos == currentNumber.getPartition();

        PduAddress cmdAdress = PduAddress.fromBytes(PduCodec.encodeSlot(cPos));
        scheduleTimeout(handler, 22);
        final boolean otherPartition = sharedPartition;
        bleClient.sendApdu(macAddress, cmdAdress, new CommandCallback() {
            @Override
            public void onResult(CommandResult data) {
                handler.removeMessages(3536);
                PduCodec.PduResponse res = (PduCodec.PduResponse) data;
                if (res == null || !res.isSuccess()) {
                    finishWithMessage(null, String.format("#readOperaFail[%s]resp=%s", cPos, res));
                    return;
                }
                byte[] expectedOperator = HexUtil.hexToBytes(targetNumber.getOperatorIndex() + targetNumber.getOperatorMno());
                // The reply is cut to its first four bytes; a shorter reply is compared as it is
                // and can only match an expected value of the same length.
                byte[] cert = res.extra;
                if (cert.length > 4) {
                    byte[] head = new byte[4];
                    System.arraycopy(cert, 0, head, 0, 4);
                    cert = head;
                }
                // True when the card already holds this operator. That is, the
                // first four bytes equal the hex of index plus MNO, and the first two bytes are
                // not both zero. Operator data is then skipped and only the number is written. A
                // forced write always takes the else branch.
                boolean operatorAlreadyWritten = !targetNumber.isForceWrite() && (Arrays.equals(expectedOperator, cert) && !(res.extra[0] == 0x0 && res.extra[1] == 0x0));
                if (operatorAlreadyWritten) {
                    Logger.warn("OperaExist:" + HexUtil.bytesToHexLog(res.extra));
                    handler.sendEmptyMessage(166);
                } else {
                    if (otherPartition) {
                        handler.sendEmptyMessage(164);
                    } else {
                        handler.sendEmptyMessage(165);
                    }
                }
            }
        });
    }

    public void destroy() {
        // Unregisters the Bluetooth receiver, cancels all queued steps and drops both references.
        // connectionCallback checks handlerRef for null because late BLE events can still arrive
        // after this.
        if (viewRef != null) {
            T view = viewRef.get();
            if (view != null && view.getContext() != null) {
                try {
                    view.getContext().unregisterReceiver(btStateReceiver);
                } catch (IllegalArgumentException e) {
                    // The receiver was not registered.
                }
            }
            viewRef.clear();
            viewRef = null;
        }
        if (handlerRef != null) {
            Handler tmp = handlerRef.get();
            if (tmp != null) tmp.removeCallbacksAndMessages(null);
            handlerRef.clear();
            handlerRef = null;
        }
    }

    public final void scheduleTimeout(Handler handler, int cmd) {
        // Only one command timeout exists at a time; arming a new one replaces the old. It fires
        // after 3536 ms with the step id in arg1.
        handler.removeMessages(3536);
        Message send = handler.obtainMessage(3536);
        send.arg1 = cmd;
        handler.sendMessageDelayed(send, 3536);
    }

    public final void showDialogs(int mask) {
        // Bit 2 builds a new wave dialog each time and, unless bit 1 is also set, closes the wait
        // dialog so only one spinner shows. Bit 1 reuses the wait dialog and shows it only if it
        // is hidden.
        T view = viewRef.get();
        if (view == null || view.isDetached()) return;
        if ((mask & 2) > 0) {
            Context context = view.getContext();
            View loadingView = LayoutInflater.from(context).inflate(R.layout.view_water_wave, null);
            waveProgress = loadingView.findViewById(R.id.ww_progress);

            waveDialog = new MessageDialog(null, null, null, null, null, context, Dialog2.DialogStyle.Alert, null);
            waveDialog.setOnDismissListener(new DismissListener() {
                @Override
                public void onDismiss(Object data) {
                    waveProgress = null;
                }
            });
            waveDialog.addExtView(loadingView);
            waveDialog.setCancelable(false);
            waveDialog.show();
            if (waveProgress != null) {
                waveProgress.animateWave();
            }
            Logger.debug("showRingDialog");
            if ((mask & 1) <= 0) {
                dismissDialogs(1);
            }
        }
        if ((mask & 1) > 0) {
            if (waitDialog == null) {
                waitDialog = new ProgressDialog(view.getContext());
                waitDialog.setCancelable(false);
                waitDialog.setMessage(getString(R.string.tip_wait_please));
            }
            boolean showing = waitDialog.isShowing();
            if (!showing) waitDialog.show();
        }
    }

    public final void showFailDialog(String msg) {
        // Closes both progress dialogs, waits 200 ms on the calling thread, then offers retry and
        // self-check. Any button posts 173, which handleMessage leaves to the Handler's owner.
        dismissDialogs(3);
        SystemClock.sleep(200);
        T view = viewRef.get();
        Handler handler = handlerRef.get();
        if (view == null || handler == null || view.isDetached()) return;
        Context context = view.getContext();
        MessageDialog myDialog = new MessageDialog(null, msg, context.getString(R.string.btn_replay), null, new String[]{getString(R.string.btn_goto_selfcheck)}, context, Dialog2.DialogStyle.Alert, new DialogClickListener() {
            @Override
            public void onClick(Dialog2 dialog, int position) {
                // A negative position means the dialog was dismissed without choosing a button.
                if (position < 0) return;
                handler.sendEmptyMessage(173);
            }
        });
        myDialog.setCancelable(true);
        myDialog.show();
    }

    public final void showToastRes(@StringRes int resId) {
        T view = viewRef.get();
        if (view == null || view.isDetached()) return;
        Toast.makeText(view.getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    public final void showToastText(String msg) {
        // Empty or null text shows nothing, which covers a tip from getString while detached.
        if (TextUtils.isEmpty(msg)) return;
        T view = viewRef.get();
        if (view == null || view.isDetached()) return;
        Toast.makeText(view.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @RequiresPermission("android.permission.BLUETOOTH")
    public void startSession(final SimCard simData, SimRecord number) {
        // Starts a session for the given sim and number. Missing data or a missing MAC logs and
        // ends with a toast. An already connected device posts 163 at once; otherwise Bluetooth is
        // checked and a scan starts.
        sim = simData;
        targetNumber = number;
        if (sim == null || number == null) {
            App.appendLog(String.format("#!![DM=%s,TN=%s]", sim != null, number != null));
            App.flushLog();
            showToastText(sysErrTip);
            return;
        }
        macAddress = simData.getMacAddress();
        if (TextUtils.isEmpty(macAddress)) {
            App.appendLog("#!![MacAddress is null]," + "simId=" + sim.getSimId());
            App.flushLog();
            showToastText(sysErrTip);
            return;
        }
        if (App.userTag == null) {
            // Set only once per process, from the first session's MAC and SIM id.
            App.userTag = String.format("#%s#'%s", macAddress, sim.getSimId());
        }
        if (sysErrTip == null) {
            sysErrTip = getString(R.string.tip_sys_err);
        }
        App.appendLog("#cPos=" + (number == null ? "null" : number.getPosition()));
        showDialogs(1);
        // Because a connected device skips reading the slot, currentPosition keeps whatever the
        // previous session left.
        if (bleClient.isDeviceReady(macAddress)) {
            stage = 3;
            Logger.debug("device is connected:" + macAddress);
            Handler handler = handlerRef.get();
            if (handler != null) {
                handler.sendEmptyMessage(163);
            }
            return;
        }
        if (ensureBluetooth()) {
            Logger.debug("has permission,try scan");
            startScan();
        }
    }

    public final void switchOperator(final boolean open) {
        // Sends the PIN-guarded toggle built by createWriteSmsCmd. After a successful open it
        // checks the operator; after a close it posts 166 to write the number.
        final BaseFragment view = viewRef.get();
        final Handler handler = handlerRef.get();
        if (view == null || handler == null) return;
        byte[] opCmd = PduCodec.createWriteSmsCmd(sim.getPin(), open);
        PduAddress cmdAdress = PduAddress.fromBytes(opCmd);
        scheduleTimeout(handler, 21);
        bleClient.sendApdu(macAddress, cmdAdress, new CommandCallback() {
            @Override
            public void onResult(CommandResult result) {
                handler.removeMessages(3536);
                PduCodec.PduResponse res = (PduCodec.PduResponse) result;
                if (res == null || !res.isSuccess()) {
                    finishWithMessage(null, String.format("#!!switchOperatorFail(%s)[%s]resp=%s", open, "***", res));
                    return;
                }
                Logger.debug("openOperator:" + open);
                if (open) {
                    checkOperator();
                } else {
                    handler.sendEmptyMessage(166);
                }
            }
        });
    }

    public final void writeNumber() {
        // Writes the target's command. When the box is already on the target slot, a replace-type
        // number is first moved to another slot and written via 182; any other type only changes
        // slot via 167. Otherwise the command text is parsed and sent.
        final BaseFragment view = viewRef.get();
        final Handler handler = handlerRef.get();
        if (view == null || handler == null) return;
        final int needPos = targetNumber.getPosition();
        if (currentPosition == needPos) {
            if (targetNumber.isCmdTypeReplace()) {
                PduAddress cmd = null;
                final int newPos;
                int bnPos = -1;
                for (int i = 1; i < 15; i++) {
                    // Picks a slot after needPos, wrapping within 1..15. For example, needPos 3
                    // and i 1 give 4 % 15 + 1 = 5; needPos 14 and i 1 give 15 % 15 + 1 = 1.
                    bnPos = (needPos + i) % 15 + 1;
                    cmd = PduAddress.parseText(NumberSyncManager.getCommand(sim.getSimId(), 4, bnPos));
                    if (cmd == null) {
                        cmd = PduAddress.fromBytes(Cmds.changeCmd(bnPos));
                    }
                    if (cmd != null) {
                        break;
                    }
                }
                newPos = bnPos;
                if (cmd != null) {
                    scheduleTimeout(handler, 30);
                    // The final true argument goes to sendApduInternal as well; its meaning is
                    // defined by BleClient.
                    bleClient.sendApduInternal(macAddress, cmd, new CommandCallback() {
                        @Override
                        public void onResult(CommandResult result) {
                            handler.removeMessages(3536);
                            PduCodec.PduResponse res = (PduCodec.PduResponse) result;
                            if (res == null || res.result != 0x00) {
                                // A failed move falls back to selecting the target slot and asking
                                // the server for a command.
                                Message fails = handler.obtainMessage(168);
                                fails.arg1 = needPos;
                                fails.sendToTarget();
                                return;
                            }
                            currentPosition = newPos;
                            App.appendLog("[randomChangeOK],index=" + newPos);
                            Message successed = handler.obtainMessage(182);
                            successed.obj = targetNumber.getWriteCmd();
                            successed.sendToTarget();
                        }
                    }, true);
                } else {
                    Message fails = handler.obtainMessage(168);
                    fails.arg1 = needPos;
                    fails.sendToTarget();
                }
            } else {
                App.appendLog("[WriteCmd:foundNumberInSim,continue]");
                handler.sendEmptyMessage(167);
            }
            return;
        }
        PduAddress cmdAdress = null;
        String writeCmd = targetNumber.getWriteCmd();
        if (TextUtils.isEmpty(writeCmd)) {
            Logger.debug("no cmd with targetPos found,continue");
            App.appendLog("#NoNumberCmd");
            handler.sendEmptyMessage(167);
            return;
        } else if (writeCmd.contains(",")) {
            // Splits on commas and newlines. All parsed commands but the last go to appendCache
            // for this device, and the last is sent with sendApduInternal. For example, "A,B,C"
            // caches [A, B] and sends C; unparsable parts are dropped.
            String[] cmds = writeCmd.split("[\n,]");
            if (cmds != null) {
                ArrayList<PduAddress> addrs = new ArrayList<>(cmds.length);
                for (String cmd : cmds) {
                    PduAddress nadress = PduAddress.parseText(cmd);
                    if (nadress != null) addrs.add(nadress);
                }
                cmdAdress = addrs.isEmpty() ? null : addrs.remove(addrs.size() - 1);
                bleClient.appendCache(macAddress, addrs);
            }
        } else {
            cmdAdress = PduAddress.parseText(writeCmd);
        }
        //排除异常
        if (cmdAdress == null) {
            App.appendLog("#writeNumber[1st.NoCmdContinue]:" + writeCmd);
            handler.sendEmptyMessage(167);
            return;
        }
        scheduleTimeout(handler, 31);
        startTime = SystemClock.uptimeMillis();
        bleClient.sendApduInternal(macAddress, cmdAdress, new CommandCallback() {
            @Override
            public void onResult(CommandResult result) {
                handler.removeMessages(3536);
                PduCodec.PduResponse res = (PduCodec.PduResponse) result;
                if (res != null) {
                    // Result 0 means the number was written: the table is dropped and the slot
                    // changes next. Result 1 goes to 168, which selects the slot and requests a
                    // command from the server. Any other result ends the session.
                    if (res.result == 0) {
                        String log = String.format("#OK#[%sNumberOK(%s):%s ms,orderCode=%s]", targetNumber.getTypeDescription(), res.getTypeName(), (SystemClock.uptimeMillis() - startTime), targetNumber.getOrderCode());
                        App.appendLog(log);
                        startTime = 0;
                        Logger.debug(log);
                        dropNumberTable();
                        handler.sendEmptyMessage(167);
                        return;
                    } else if (res.result == 1) {
                        Message msg = handler.obtainMessage(168);
                        msg.arg1 = needPos;
                        msg.sendToTarget();
                        return;
                    }
                    String startLog = String.format("#WriteFail[%s],:%sms resp:%s,target:%s,curPos=%s,cmd=%s", res.getTypeName(), (SystemClock.uptimeMillis() - startTime), res, targetNumber, currentPosition, targetNumber.getWriteCmd());
                    finishWithMessage(sysErrTip, startLog);
                    return;
                }
                String startLog = String.format("#WriteFail[null]:%sms resp:%s,target:%s", (SystemClock.uptimeMillis() - startTime), res, targetNumber);
                finishWithMessage(sysErrTip, startLog);
            }
        }, true);
    }

    public final void writeFallbackCmd(String cmd) {
        // Second attempt with a command from the server, posted as 182. Unlike writeNumber, it
        // splits on commas only. Success or not, it posts 167 afterwards to change the slot.
        BaseFragment view = viewRef.get();
        Handler handler = handlerRef.get();
        if (view == null || handler == null) return;
        final int targetPos = targetNumber.getPosition();
        PduAddress cmdAdress = null;
        if (TextUtils.isEmpty(cmd)) {
            Logger.debug("no cmd with targetPos found,continue");
            handler.sendEmptyMessage(167);
            return;
        } else if (cmd.contains(",")) {
            String[] cmds = cmd.split(",");
            if (cmds != null) {
                ArrayList<PduAddress> addrs = new ArrayList<>(cmds.length);
                for (String nCmd : cmds) {
                    PduAddress nadress = PduAddress.parseText(nCmd);
                    if (nadress != null) addrs.add(nadress);
                }
                cmdAdress = addrs.isEmpty() ? null : addrs.remove(addrs.size() - 1);
                bleClient.appendCache(macAddress, addrs);
            }
        } else {
            cmdAdress = PduAddress.parseText(cmd);
        }
        //排除异常
        if (cmdAdress == null) {
            App.appendLog("#writeNumber[1st.Fail,return][parseApduFail]:" + cmd);
            handler.sendEmptyMessage(167);
            return;
        }
        scheduleTimeout(handler, 32);
        bleClient.sendApduInternal(macAddress, cmdAdress, new CommandCallback() {
            @Override
            public void onResult(CommandResult result) {
                PduCodec.PduResponse res = (PduCodec.PduResponse) result;
                handler.removeMessages(3536);
                if (res != null && res.result == 0) {
                    // startTime is not set in this method, so the duration counts from the last
                    // place that set it.
                    String log = String.format(Locale.getDefault(), "#OK#[1st.Fail,2rd.Success][%sNumberOK(%d):%s ms,orderCode=%s]", targetNumber.getTypeDescription(), res.type, (SystemClock.uptimeMillis() - startTime), targetNumber.getOrderCode());
                    dropNumberTable();
                    App.appendLog(log);
                } else {
                    App.appendLog(String.format("#writeNumber[1st.Fail_2rd.Fail]_pos=%s-%s_orderCode=%s[cmd=%s]resp=%s", targetPos, currentPosition, targetNumber.getOrderCode(), cmd, res));
                }
                handler.sendEmptyMessage(167);
            }
        }, true);
    }

    public final void writeOperatorData() {
        // Runs on the thread pool. It builds one command list: the operator rows for the target
        // partition, then the command that closes operator mode, then the number's write commands.
        // It queues the list and reports progress through 170 until 167 follows at the end.
        ArrayList<PduAddress> cmds = new ArrayList<>(500);
        final String operId = targetNumber.getOperatorId();
        int partition = targetNumber.getPartition();
        try {
            OperatorData operator = x.getDb(AppSettings.daoConfig).selector(OperatorData.class).where("id", "==", operId).findFirst();
            if (operator != null) {
                // An empty stored operator is deleted and the session ends; a missing operator
                // skips straight to the number commands.
                if (operator.isEmpty()) {
                    Logger.debug("found empty Operator:" + operator);
                    App.appendLog("#[WriteOperatorButLocalOperatorIsEmpty]:" + operator);
                    App.flushLog();
                    x.getDb(AppSettings.daoConfig).delete(operator);
                    finishWithMessage(sysErrTip, null);
                    return;
                }
                Logger.debug("operator.data:" + operator);
                // "#PP#" in the operator rows becomes the partition as two lowercase hex digits.
                // For example, partition 10 gives "0a".
                operator.replaceAll("#PP#", String.format("%02x", partition));
                String[] data = operator.getData();
                for (String dat : data) {
                    PduAddress cmdAdress = PduAddress.parseText(dat);
                    if (cmdAdress == null) {
                        continue;
                    }
                    cmds.add(cmdAdress);
                }
                byte[] cmd = PduCodec.createWriteSmsCmd(sim.getPin(), false);
                // Closes operator mode after the rows, matching switchOperator(true) at the start
                // of the flow.
                cmds.add(PduAddress.fromBytes(cmd));
            } else {
                Logger.debug("can't found operator:" + targetNumber.getOperatorIndex() + targetNumber.getOperatorMno() + ",try writeNumber");
            }
            System.gc();
        } catch (DbException e) {
            e.printStackTrace();
            Logger.error("find NetOperator Fail", e);
        }
        String writeCmd = targetNumber.getWriteCmd();
        if (!TextUtils.isEmpty(writeCmd)) {
            if (writeCmd.contains(",")) {
                // Same comma and newline split as writeNumber, but every parsed command goes into
                // the queue and none is sent separately.
                String[] cmdarray = writeCmd.split("[\n,]");
                for (String cmd : cmdarray) {
                    PduAddress pdu = PduAddress.parseText(cmd);
                    if (pdu != null) {
                        cmds.add(pdu);
                    }
                }
            } else {
                PduAddress pdu = PduAddress.parseText(writeCmd);
                if (pdu != null) cmds.add(pdu);
            }
        }
        final Handler handler = handlerRef.get();
        if (handler == null) {
            App.appendLog("#changeNumberFail[onHandler]");
            App.flushLog();
            return;
        }
        startTime = SystemClock.uptimeMillis();
        // Unlike the single commands, this queue arms no 3536 timeout of its own.
        bleClient.appendCache(macAddress, cmds);
        bleClient.addProgressCallback(macAddress, new ProgressCallback() {
            @Override
            public void onResult(CommandCallback.CommandResult result) {
                PduCodec.PduResponse res = (PduCodec.PduResponse) result;
                handler.removeMessages(3536);
                // The number of commands still queued goes into the log to show how far the write
                // got.
                if (res == null || !res.isSuccess()) {
                    int size = bleClient.getQueueSize(macAddress);
                    finishWithMessage(sysErrTip, String.format("#writeOperatorFail[%s]resp=%s", size, res));
                    return;
                }
                App.appendLog(String.format("#writeOperaOK %sms", (SystemClock.uptimeMillis() - startTime)));
                startTime = 0;
                // Clears all pending messages before posting 100% and the final slot change, so no
                // older progress update lands after them.
                handler.removeCallbacksAndMessages(null);
                Message msg = handler.obtainMessage(170);
                msg.arg1 = 100;
                msg.sendToTarget();
                handler.sendEmptyMessage(167);
            }

            @Override
            public void onProgress(int progress, String total, String current) {
                Logger.debug("onProgress:" + progress);
                // Each update empties the queue first, so only the latest percentage is pending
                // for case 170.
                handler.removeCallbacksAndMessages(null);
                Message msg = handler.obtainMessage(170);
                msg.arg1 = progress;
                msg.sendToTarget();
            }
        });
    }

    public ConnectionCallback connectionCallback = new ConnectionCallback() {
        @Override
        public void onStatusChanged(int code, byte[] data, String msg) {
            // Turns link events into step codes. 2 means ready and posts 161 in place of the
            // connect timeout. -1 means disconnected and fires a pending connect timeout at once,
            // so case 33237 decides between writing and the failure dialog.
            if (handlerRef == null) return;
            Handler handler = handlerRef.get();
            if (handler == null) return;
            switch (code) {
                case 2: {//连接就绪
                    handler.removeMessages(33237);
                    handler.sendEmptyMessage(161);
                    break;
                }
                case -1: {
                    Logger.debug("device disconnected:" + macAddress);
                    // Only a disconnect while connecting triggers anything; later disconnects are
                    // only logged.
                    if (handler.hasMessages(33237)) {
                        handler.removeMessages(33237);
                        handler.sendEmptyMessage(33237);
                    }
                    break;
                }
            }
        }
    };

    // 蓝牙开关状态监听
    public BroadcastReceiver btStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The default MIN_VALUE matches no case, so an intent without the extra is ignored.
            int states = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
            switch (states) {
                case BluetoothAdapter.STATE_ON: {
                    Logger.debug("BT.status: ON");
                    // Unregisters itself on the first STATE_ON, so a later toggle doesn't restart
                    // the scan; destroy tolerates this through its catch.
                    context.unregisterReceiver(this);
                    if (scanning) {
                        bleClient.stopScan();
                        scanning = false;
                        SystemClock.sleep(200);
                    }
                    // Repeats case 8536: stops a running scan, pauses, then scans again if
                    // Bluetooth is ready.
                    SystemClock.sleep(800);
                    if (BleSimWriter.this.ensureBluetooth()) {
                        startScan();
                    }
                    break;
                }
                case BluetoothAdapter.STATE_OFF: {
                    Logger.debug("BT.status: OFF");
                    break;
                }
                case BluetoothAdapter.STATE_TURNING_ON: {
                    Logger.debug("BT.status: Turning_ON");
                    break;
                }
                case BluetoothAdapter.STATE_TURNING_OFF: {
                    Logger.debug("BT.status: Turning_OFF");
                    break;
                }
            }
        }
    };
}
