/*
 * Runs a five-step device check on one screen, lighting one row per step as pass or fail and
 * collecting a comma-separated log that can be uploaded. Nearly all control goes through handler
 * messages handled in handleLoadingMessage: message 16 resets the UI, 17 checks permissions and
 * Bluetooth, startScan finds or reuses the Bluetooth device, deviceCallback reports the
 * connection, and loadExtendCommands and sendNextCommand send parsed commands one at a time. Each
 * outcome is posted as message 25 through sendCheckResult, which clears every pending message,
 * stops the check and then replays the failing step's code. The success and fail codes set bits in
 * resultFlags, which stopCheck reads to choose between a success toast and a failure dialog.
 */
package app.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.base.widget.WaterWaveProgress;
import com.google.gson.reflect.TypeToken;
import com.inuker.bluetooth.library.search.SearchResult;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.xutils.HttpManager;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.model.ApiResult;
import app.model.SimErrorTips;
import app.config.AppConstants;
import app.common.Logger;
import app.common.NetworkUtils;
import app.util.PayRequests;
import app.dialog.Dialog2;
import app.dialog.DialogClickListener;
import app.dialog.MessageDialog;
import app.ble.link.BleClient;
import app.ble.link.CommandCallback;
import app.ble.link.ConnectionCallback;
import app.ble.link.HexUtil;
import app.ble.link.PduAddress;
import app.ble.link.ScanListener;
import org.xutils.x;

@ContentView(R.layout.fragment_check)
public class CheckFragment extends BaseFragment implements View.OnClickListener {
    @ViewInject(R.id.ww_progress)
    public WaterWaveProgress waveProgress;
    @ViewInject(R.id.toolbar_menu)
    public TextView menuButton;
    @ViewInject(R.id.btn_reset)
    public TextView resetButton;
    @ViewInject(R.id.tv_tip_msg)
    public TextView tipText;
    @ViewInject(R.id.btn_call_im)
    public TextView callImButton;
    /**
     * Rows 0 to 4 each have an icon, a title, a status button and a progress bar; startCheck,
     * stopCheck and highlightCheckResult always change the views of one row together.
     */
    @ViewInject(R.id.iv_0)
    public ImageView resultIcon0;
    @ViewInject(R.id.t_0)
    public TextView titleText0;
    @ViewInject(R.id.s_0)
    public TextView statusButton0;
    @ViewInject(R.id.pbar_0)
    public View progressBar0;
    @ViewInject(R.id.iv_1)
    public ImageView resultIcon1;
    @ViewInject(R.id.t_1)
    public TextView titleText1;
    @ViewInject(R.id.s_1)
    public TextView statusButton1;
    @ViewInject(R.id.pbar_1)
    public View progressBar1;
    @ViewInject(R.id.iv_2)
    public ImageView resultIcon2;
    @ViewInject(R.id.t_2)
    public TextView titleText2;
    @ViewInject(R.id.s_2)
    public TextView statusButton2;
    @ViewInject(R.id.pbar_2)
    public View progressBar2;
    @ViewInject(R.id.iv_3)
    public ImageView resultIcon3;
    @ViewInject(R.id.t_3)
    public TextView titleText3;
    @ViewInject(R.id.s_3)
    public TextView statusButton3;
    @ViewInject(R.id.pbar_3)
    public View progressBar3;
    @ViewInject(R.id.iv_4)
    public ImageView resultIcon4;
    @ViewInject(R.id.t_4)
    public TextView titleText4;
    @ViewInject(R.id.s_4)
    public TextView statusButton4;
    @ViewInject(R.id.pbar_4)
    public View progressBar4;
    /**
     * Holds the help dialog that is showing, so the next click can dismiss it before opening
     * another.
     */
    public MessageDialog dialog;
    /**
     * Set when a scan starts to time the scan, reset when the device is found to time the
     * connection, and cleared once that time is logged.
     */
    public long startTime;
    public String macAddress;
    public String simId;
    /**
     * 检测信息
     */
    public SimErrorTips checkInfo;
    public BleClient bleManager;
    /**
     * True while a search started by startScan may still be running; the next startScan waits 200
     * ms after stopScan when it is set.
     */
    public boolean scanPending = false;
    public boolean checkRunning = false;
    /**
     * Set by message 34 and 35; message 15538 reads them to pick which step failed when the scan
     * ends without a connection.
     */
    public boolean gsimFound = false;
    public boolean simIdFound = false;
    /**
     * Bitmask of passed steps, 0x1 for row 0 up to 0x10 for row 4; only 0x1f, all five passed,
     * counts as success in stopCheck.
     */
    public int resultFlags = 0;
    public int grayColor, blackColor;
    /**
     * Static, so every instance of this fragment appends to and clears the same log.
     */
    public static StringBuilder logBuffer;

    public CheckFragment() {
        new SimpleDateFormat("yy/MM/dd HH:mm:ss");
    }

    @Override
    public int getStatsIdRes() {
        return 97;
    }

    @Override
    public int getTitleRes() {
        return R.string.giveback;
    }

    @Override
    public boolean isActionBarEnabled() {
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // Returns checkRunning, so back handling gets true only while a check is running.
        return checkRunning;
    }

    @Override
    public void load(HttpManager http) {
        super.load(http);
        //读取配置
        String url = "https://api.service.example/check/getCheckMsg";
        // Reads the check configuration; checkInfo stays null until this succeeds, and onClick
        // refuses every click while it is null.
        http.post(PayRequests.buildPayParams(url), new JsonCallback(this, url) {
            @Override
            public void onSuccess(String json) {
                super.onSuccess(json);
                ApiResult<SimErrorTips> items = gson.fromJson(json, new TypeToken<ApiResult<SimErrorTips>>() {
                }.getType());
                // A null or unsuccessful result passes to onSuccessFail and clears checkInfo, so
                // stale settings from an earlier load are not kept.
                if (items != null && items.isSuccess()) {
                    checkInfo = items.getFirstItem();
                } else {
                    super.onSuccessFail(items);
                    checkInfo = null;
                }
                // Only non-empty texts replace the button label and tip, so the layout defaults
                // stay when the server sends blanks.
                if (checkInfo != null) {
                    if (!TextUtils.isEmpty(checkInfo.getBtnName())) {
                        callImButton.setText(checkInfo.getBtnName());
                    }
                    if (!TextUtils.isEmpty(checkInfo.getCheckTips())) {
                        tipText.setText(checkInfo.getCheckTips());
                    }
                }
            }
        });
    }

    public final String buildDeviceInfo() {
        // Puts the SIM info for slots 0 and 1 in braces, for example {a,b}; uploadLog adds it as
        // the last field of the log line.
        return String.format("{%s,%s}", NetworkUtils.getSimInfo(0), NetworkUtils.getSimInfo(1));
    }

    public final void openCallIm() {
        // Without a network only a toast is shown; otherwise the web page opens at the configured
        // link, or at AppConstants.DEFAULT_IM_URL when checkInfo is null or its link is empty.
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            Bundle args = new Bundle();
            args.putString("en_title", getString(R.string.callus_im));
            String url = checkInfo == null ? null : checkInfo.getBtnLinkUrl();
            args.putString("en_url", TextUtils.isEmpty(url) ? AppConstants.DEFAULT_IM_URL : url);
            startDetail(WebFragment.class, args);
        } else showToast(R.string.title_network_err);
    }

    /**
     * 更新每一项的状态显示
     *
     * @param checkResult 当前检测结果
     */
    public final void highlightCheckResult(int checkResult) {
        // Codes 33 to 37 mark rows 0 to 4 as passed and codes 49 to 53 mark the same rows as
        // failed; any other code is only logged. For example, 35 sets bit 0x4 and shows row 2 as
        // passed, and 51 shows row 2 as failed.
        Logger.log("highlight:checkResult:" + String.format("0x%02x", checkResult) + ",foundGSIM=" + gsimFound + ",foundSIMID=" + simIdFound);
        switch (checkResult) {
            case 33:
                // Passing ORs the row bit into resultFlags; failing leaves the bit as it is, so a
                // row that passed earlier keeps counting even if a later fail code for it arrives.
                resultFlags |= 0x1;
                progressBar0.setVisibility(View.GONE);
                statusButton0.setVisibility(View.VISIBLE);
                resultIcon0.setVisibility(View.VISIBLE);
                titleText0.setTextColor(blackColor);
                statusButton0.setText(R.string.result_ok);
                // A passed row's status button is disabled, so only failed rows open a help dialog
                // in onClick.
                statusButton0.setEnabled(false);
                resultIcon0.setActivated(true);
                break;
            case 34:

                resultFlags |= 0x2;
                progressBar1.setVisibility(View.GONE);
                statusButton1.setVisibility(View.VISIBLE);
                resultIcon1.setVisibility(View.VISIBLE);
                titleText1.setTextColor(blackColor);
                statusButton1.setText(R.string.result_ok);
                statusButton1.setEnabled(false);
                resultIcon1.setActivated(true);
                break;
            case 35:
                resultFlags |= 0x4;
                progressBar2.setVisibility(View.GONE);
                statusButton2.setVisibility(View.VISIBLE);
                resultIcon2.setVisibility(View.VISIBLE);
                titleText2.setTextColor(blackColor);
                statusButton2.setText(R.string.result_ok);
                statusButton2.setEnabled(false);
                resultIcon2.setActivated(true);
                break;
            case 36:
                resultFlags |= 0x8;
                progressBar3.setVisibility(View.GONE);
                statusButton3.setVisibility(View.VISIBLE);
                resultIcon3.setVisibility(View.VISIBLE);
                titleText3.setTextColor(blackColor);
                statusButton3.setText(R.string.result_ok);
                statusButton3.setEnabled(false);
                resultIcon3.setActivated(true);
                break;
            case 37:
                resultFlags |= 0x10;
                progressBar4.setVisibility(View.GONE);
                statusButton4.setVisibility(View.VISIBLE);
                resultIcon4.setVisibility(View.VISIBLE);
                titleText4.setTextColor(blackColor);
                statusButton4.setText(R.string.result_ok);
                statusButton4.setEnabled(false);
                resultIcon4.setActivated(true);
                break;
            case 49:
                progressBar0.setVisibility(View.GONE);
                statusButton0.setVisibility(View.VISIBLE);
                resultIcon0.setVisibility(View.VISIBLE);
                titleText0.setTextColor(blackColor);
                statusButton0.setText(R.string.result_fail);
                // Enabling the button on failure is what lets the user tap it for the matching
                // explanation dialog.
                statusButton0.setEnabled(true);
                resultIcon0.setActivated(false);
                break;
            case 50:
                progressBar1.setVisibility(View.GONE);
                statusButton1.setVisibility(View.VISIBLE);
                resultIcon1.setVisibility(View.VISIBLE);
                titleText1.setTextColor(blackColor);
                statusButton1.setText(R.string.result_fail);
                statusButton1.setEnabled(true);
                resultIcon1.setActivated(false);
                break;
            case 51:
                progressBar2.setVisibility(View.GONE);
                statusButton2.setVisibility(View.VISIBLE);
                resultIcon2.setVisibility(View.VISIBLE);
                titleText2.setTextColor(blackColor);
                statusButton2.setText(R.string.result_fail);
                statusButton2.setEnabled(true);
                resultIcon2.setActivated(false);
                break;
            case 52:
                progressBar3.setVisibility(View.GONE);
                statusButton3.setVisibility(View.VISIBLE);
                resultIcon3.setVisibility(View.VISIBLE);
                titleText3.setTextColor(blackColor);
                statusButton3.setText(R.string.result_fail);
                statusButton3.setEnabled(true);
                resultIcon3.setActivated(false);
                break;
            case 53:
                progressBar4.setVisibility(View.GONE);
                statusButton4.setVisibility(View.VISIBLE);
                resultIcon4.setVisibility(View.VISIBLE);
                titleText4.setTextColor(blackColor);
                statusButton4.setText(R.string.result_fail);
                statusButton4.setEnabled(true);
                resultIcon4.setActivated(false);
                break;
            default:
                Logger.warn("!!should not be there,resultType=" + checkResult);
                break;
        }
    }

    public final void sendCheckResult(int result) {
        // Every end of a check goes through message 25 with the result in arg1: 0 ends with no
        // failed row, and a fail code from 49 to 53 is posted again after stopping so that row is
        // marked failed.
        Message message = handler.obtainMessage(25);
        message.arg1 = result;
        message.sendToTarget();
    }

    public void appendLog(String log) {
        // Double-checked lazy creation, so appendLog can run before any clearLog and after
        // uploadLog has set the buffer to null.
        if (logBuffer == null) {
            synchronized (CheckFragment.class) {
                if (logBuffer == null) {
                    logBuffer = new StringBuilder(256);
                }
            }
        }
        // Each entry is followed by a comma; null entries are skipped, so they add no empty
        // fields.
        if (log != null) {
            logBuffer.append(log).append(',');
        }
    }

    public void clearLog() {
        // Dropping the buffer, not emptying it, leaves the next appendLog to create a fresh one.
        synchronized (CheckFragment.class) {
            logBuffer = null;
        }
    }

    public final void startScan() {
        // Each scan starts a new log whose first entry is the @CHECK marker.
        clearLog();
        appendLog("@CHECK");
        arguments.getString("en_data_text", null);
        if (bleManager.isBluetoothEnabled()) {
            Logger.log("start scaningStatus: " + scanPending);
            // Any search still running is stopped first; if an earlier one was pending, the 200 ms
            // sleep on the calling thread gives it time to end.
            bleManager.stopScan();
            if (scanPending) {
                SystemClock.sleep(200);
                scanPending = false;
            }
            // Without a MAC address the log is uploaded and the check ends with result 0, which
            // marks no row failed, plus a system error toast.
            if (TextUtils.isEmpty(macAddress)) {
                appendLog("#!![MacAddress is null]");
                uploadLog();
                sendCheckResult(0);
                Toast.makeText(getContext(), R.string.tip_sys_err, Toast.LENGTH_SHORT).show();
                return;
            }
            // A device that is already connected skips the search: rows 0 to 3 pass at 0, 500,
            // 1000 and 1300 ms, and the commands load at 1400 ms.
            if (bleManager.isDeviceReady(macAddress)) {
                handler.sendEmptyMessage(33);
                handler.sendEmptyMessageDelayed(34, 500);
                handler.sendEmptyMessageDelayed(35, 1000);
                handler.sendEmptyMessageDelayed(36, 1300);
                handler.sendEmptyMessageDelayed(22, 1400);
            } else {
                // Otherwise the search runs, and onDeviceFound, onSearchStopped and the connection
                // callback decide the remaining steps.
                scanPending = true;
                bleManager.stopScan();
                startTime = SystemClock.uptimeMillis();
                bleManager.startSearch(new ScanListener() {
                    // Found devices other than the target are kept in sets, so a device reported
                    // more than once is counted once in the 15538 message.
                    public HashSet<BluetoothDevice> otherDevices = new HashSet<>();
                    public HashSet<BluetoothDevice> gsimDevices = new HashSet<>();
                    public boolean found = false;

                    @Override
                    public void onDeviceFound(SearchResult dev) {
                        dev.getName();
                        // Scan addresses lose their colons and are upper-cased, so macAddress must
                        // be stored the same way, for example 0A1B2C3D4E5F, for the match to
                        // succeed.
                        String scanAddress = dev.getAddress().replaceAll(":", "").toUpperCase();
                        int rssi = dev.rssi;
                        double distance = BleClient.rssiToDistance(rssi);
                        boolean matched = TextUtils.equals(macAddress, scanAddress);
                        // Addresses with this fixed prefix go to gsimDevices; other non-matching
                        // devices go to otherDevices.
                        boolean isGSIM = scanAddress.startsWith("80EACA");
                        if (matched) {
                            // The found flag makes later reports of the target device do nothing,
                            // so only one connect and one timeout are started.
                            if (!found) {
                                App.appendLog(String.format("#sTime: %sms", SystemClock.uptimeMillis() - startTime));
                                found = true;
                                bleManager.stopScan();
                                // The search is stopped and the thread sleeps 100 ms before
                                // connecting, and the timer restarts so the log records the
                                // connection time, not the scan time.
                                SystemClock.sleep(100);
                                Logger.log("scanResult:" + macAddress + "  " + rssi);
                                scanPending = false;
                                startTime = SystemClock.uptimeMillis();
                                // Finding the target passes rows 1 and 2 at once and sets
                                // gsimFound and simIdFound, so a later scan end is treated as a
                                // connection failure.
                                handler.sendEmptyMessage(34);
                                handler.sendEmptyMessage(35);
                                // Message 33237 after 33237 ms is the connection timeout: it fails
                                // row 3 unless deviceCallback status 1 removes it first.
                                bleManager.connect(macAddress, rssi, deviceCallback);
                                // 连接超时
                                handler.sendEmptyMessageDelayed(33237, 33237);
                            }
                        } else if (isGSIM) {
                            // Only the first prefixed device is checked, and it passes row 1 only
                            // when its estimated distance is above 0 and below 0.35; later ones
                            // are just collected.
                            if (distance > 0 && distance < 0.35 && gsimDevices.size() == 0) {
                                handler.sendEmptyMessage(34);
                            }
                            gsimDevices.add(dev.device);
                        } else {
                            otherDevices.add(dev.device);
                        }
                    }

                    @Override
                    public void onSearchStarted() {
                    }

                    @Override
                    public void onSearchStopped() {
                        // Reports how many non-target devices were seen; 15538 uses zero against
                        // non-zero to choose between failing row 0 and row 1.
                        Message message = handler.obtainMessage(15538);
                        message.arg1 = gsimDevices.size() + otherDevices.size();
                        message.sendToTarget();

                        String deviceInfo = "gsim=" + gsimDevices + ",other=" + otherDevices.size();
                        Logger.log("onBLEScanTimeout:" + deviceInfo);
                        App.appendLog(String.format("#ScanTimeout#sTime:%sms,%s", SystemClock.uptimeMillis() - startTime, deviceInfo));
                        App.flushLog();
                    }

                    @Override
                    public void onSearchCanceled() {
                    }
                });
            }
        } else {
            // With Bluetooth off, row 0 fails and no search starts.
            sendCheckResult(49);
            Logger.warn("scan fail: Bluetooth is closed");
        }
    }

    public void uploadLog() {
        // Does nothing when the log is null or empty; otherwise the line joins device summary,
        // user tag or "# # ", the log and the SIM info.
        if (logBuffer != null && logBuffer.length() >= 1) {
            String content = String.format("%s,%s,%s,%s", App.deviceSummary, App.userTag == null ? "# # " : App.userTag, logBuffer.toString(), buildDeviceInfo());
            // The buffer is dropped before the request, so entries appended while the upload runs
            // start a new log instead of being sent twice.
            logBuffer = null;
            try {
                // The whole line goes URL-encoded in the query string; an encoding exception is
                // only printed and nothing is sent.
                String url = "https://api.service.example/writelog?type=android&msg=" + URLEncoder.encode(content, "utf8");
                x.http().post(PayRequests.buildPayParams(url), new JsonCallback(null, url) {
                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        super.onError(ex, isOnCallback);
                        // On a network error the content is handed to Logger.report, so the
                        // entries are not lost along with the cleared buffer.
                        showToast(R.string.title_network_err);
                        Logger.report(content);
                    }

                    @Override
                    public void onSuccess(String json) {
                        super.onSuccess(json);
                        showToast(R.string.log_upload_success);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 开始运行检测,同时禁止用户操作
     */
    public final void startCheck() {
        // Clears the pass bits and puts every row back to the waiting state: spinner shown, icon
        // and button hidden, title grey.
        resultFlags = 0;
        Logger.log("startCheck");
        progressBar0.setVisibility(View.VISIBLE);
        progressBar1.setVisibility(View.VISIBLE);
        progressBar2.setVisibility(View.VISIBLE);
        progressBar3.setVisibility(View.VISIBLE);
        progressBar4.setVisibility(View.VISIBLE);
        resultIcon0.setVisibility(View.GONE);
        resultIcon1.setVisibility(View.GONE);
        resultIcon2.setVisibility(View.GONE);
        resultIcon3.setVisibility(View.GONE);
        resultIcon4.setVisibility(View.GONE);
        statusButton0.setVisibility(View.GONE);
        statusButton1.setVisibility(View.GONE);
        statusButton2.setVisibility(View.GONE);
        statusButton3.setVisibility(View.GONE);
        statusButton4.setVisibility(View.GONE);
        titleText0.setTextColor(grayColor);
        titleText1.setTextColor(grayColor);
        titleText2.setTextColor(grayColor);
        titleText3.setTextColor(grayColor);
        titleText4.setTextColor(grayColor);

        // The reset and menu buttons stay disabled until stopCheck; onActivityResult also uses the
        // disabled menu button to tell that a check is running.
        resetButton.setText(R.string.sc_checking_tip);
        resetButton.setEnabled(false);
        menuButton.setEnabled(false);
        if (waveProgress != null) {
            waveProgress.setProgress(0);
            // Message 144 adds 1000 each second; 33 steps reach the 32700 maximum, since 32 steps
            // make only 32000.
            waveProgress.setMaxProgress(32700);
            waveProgress.animateWave();
            handler.sendEmptyMessageDelayed(144, 1000);
        }
        // Message 17 does the Bluetooth and permission check and then the scan.
        handler.sendEmptyMessage(17);
    }

    public final void setupListeners() {
    }

    public final void stopCheck() {
        Logger.log("stopCheck");
        // Rows that already have a result drop their spinner with GONE; rows without one use
        // INVISIBLE, so they keep their space and stay blank.
        if (resultIcon0.getVisibility() == View.VISIBLE) progressBar0.setVisibility(View.GONE);
        else progressBar0.setVisibility(View.INVISIBLE);
        if (resultIcon1.getVisibility() == View.VISIBLE) progressBar1.setVisibility(View.GONE);
        else progressBar1.setVisibility(View.INVISIBLE);
        if (resultIcon2.getVisibility() == View.VISIBLE) progressBar2.setVisibility(View.GONE);
        else progressBar2.setVisibility(View.INVISIBLE);
        if (resultIcon3.getVisibility() == View.VISIBLE) progressBar3.setVisibility(View.GONE);
        else progressBar3.setVisibility(View.INVISIBLE);
        if (resultIcon4.getVisibility() == View.VISIBLE) progressBar4.setVisibility(View.GONE);
        else progressBar4.setVisibility(View.INVISIBLE);
        menuButton.setEnabled(true);
        if (waveProgress != null) {
            waveProgress.setFull();
            waveProgress.stopAnimateWave();
        }
        resetButton.setText(R.string.btn_restart);
        resetButton.setEnabled(true);
        // Success needs all five bits, 0x1f, at the moment stopCheck runs; a fail code replayed
        // after it cannot change this decision.
        if (resultFlags == 0x1f) {
            showToast(R.string.check_sim_success);
            // After success, message 167 in 15 s opens the return screen; it survives because
            // message 25 clears the queue before calling stopCheck.
            handler.sendEmptyMessageDelayed(167, 15000);
        } else {
            // Any missing bit shows a failure dialog with just a cancel button.
            MessageDialog dialog = new MessageDialog(getString(R.string.tip_fail_check_title),
                    getString(R.string.tip_fail_check_msg), getString(R.string.cancel), null, null,
                    getContext(), Dialog2.DialogStyle.Alert, null);
            dialog.setCancelable(true);
            dialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Once Bluetooth is on, the 5539 timeout set when asking the user to enable it is dropped,
        // so it cannot fail row 0.
        if (bleManager.isBluetoothEnabled()) {
            handler.removeMessages(5539);
        }
        // The scan only resumes when a check is running; checkBleStatus(false) also passes row 0
        // on success or fails it otherwise.
        if (checkBleStatus(false) && !menuButton.isEnabled()) {
            startScan();
        }
    }

    @Override
    public void onClick(View view) {
        // Any open help dialog closes first, so at most one is shown.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        // All clicks, reset included, wait for the configuration, because the dialog texts come
        // from checkInfo.
        if (checkInfo == null) {
            showToast(R.string.tip_sys_err);
            return;
        }
        switch (view.getId()) {
            case R.id.btn_reset:
                Logger.log("onclick:reCheck");
                clearLog();
                // Restarts from message 16 with an empty log.
                handler.sendEmptyMessage(16);
                break;
            case R.id.s_0:
                dialog = new MessageDialog(null, checkInfo != null ? checkInfo.getErrorBlueTooth() : "",
                        getContext().getString(R.string.btn_i_know), null,
                        new String[]{getString(R.string.btn_goto_enable)},
                        getContext(), Dialog2.DialogStyle.Alert, new DialogClickListener() {
                    @Override
                    public void onClick(Dialog2 dialog2, int which) {
                        // Negative button codes only close the dialog; the other button asks again
                        // for permissions or Bluetooth.
                        if (which < 0) return;
                        checkBleStatus(true);
                    }
                });
                dialog.setCancelable(false);
                dialog.show();
                break;
            // Rows 1 and 2 fill the SIM id from the screen arguments into their message.
            case R.id.s_1:
                dialog = new MessageDialog(null, getString(R.string.tip_selfcheck_card_not_plugin, this.simId)
                        , getContext().getString(R.string.btn_i_know), null, null, getContext(), Dialog2.DialogStyle.Alert, null);
                dialog.setCancelable(false);
                dialog.show();
                break;
            case R.id.s_2:
                dialog = new MessageDialog(null, getString(R.string.tip_selfcheck_card_not_right, this.simId)
                        , getContext().getString(R.string.btn_i_know), null, null, getContext(), Dialog2.DialogStyle.Alert, null);
                dialog.setCancelable(false);
                dialog.show();
                break;
            case R.id.s_3:
                dialog = new MessageDialog(null, checkInfo != null ? checkInfo.getSignalInterference() : "",
                        getContext().getString(R.string.btn_i_know), null, null,
                        getContext(), Dialog2.DialogStyle.Alert, null);
                dialog.setCancelable(false);
                dialog.show();
                break;
            case R.id.s_4:
                //检测到错误，请联系客服
                dialog = new MessageDialog(null, checkInfo != null ? checkInfo.getDamageSimCard() : "",
                        getContext().getString(R.string.btn_i_know), null, new String[]{callImButton.getText().toString()},
                        getContext(), Dialog2.DialogStyle.Alert, new DialogClickListener() {
                    @Override
                    public void onClick(Dialog2 dialog, int which) {
                        // Only the button carrying the contact label opens the contact page.
                        if (which < 0) return;
                        openCallIm();
                    }
                });
                dialog.setCancelable(false);
                dialog.show();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Drops the 5540 timeout set when permissions were requested, so it cannot fail row 0
        // after the user answers.
        handler.removeMessages(5540);
        // Only the first grant result is checked; if it is denied or the array is empty, row 0
        // fails.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (checkBleStatus(true)) {
                Logger.log("get permission,try scan");
                startScan();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            Logger.log("get permission fail");
            sendCheckResult(49);
        }
    }

    @Override
    public void initViews(View view) {
        // The SIM id and the MAC address come from the screen arguments and must be set before the
        // check starts.
        if (arguments != null) {
            simId = arguments.getString("en_simid");
            macAddress = arguments.getString("en_id");
        }
        super.initViews(view);
        setupListeners();
        grayColor = getResources().getColor(R.color.textGray9B);
        blackColor = getResources().getColor(R.color.gc_black);
        // The tip and contact button stay hidden here; load only changes their text.
        if (tipText != null) tipText.setVisibility(View.GONE);
        if (callImButton != null) callImButton.setVisibility(View.GONE);
        resetButton.setOnClickListener(this);
        statusButton0.setOnClickListener(this);
        statusButton1.setOnClickListener(this);
        statusButton2.setOnClickListener(this);
        statusButton3.setOnClickListener(this);
        statusButton4.setOnClickListener(this);
        // The client is shared, so a device connected by another screen is seen as ready by
        // isDeviceReady.
        bleManager = BleClient.getInstance(getContext());
        if (arguments != null) {
            // In test mode a fixed SIM id is used; the check starts by itself only when both the
            // SIM id and the MAC address are non-empty.
            boolean isTest = arguments.getBoolean("TEST");
            if (isTest) simId = "21470 00000 00000 00123";
            if (!TextUtils.isEmpty(simId) && !TextUtils.isEmpty(macAddress))
                handler.sendEmptyMessage(16);
        }
    }

    /**
     * 检测蓝牙状态
     *
     * @param needRequest 是否请求权限或打开蓝牙
     * @return 权限齐全且蓝牙已开启时返回true
     */
    public final boolean checkBleStatus(boolean needRequest) {
        Logger.log("checkBLEStatus:" + needRequest);
        FragmentActivity activity = getActivity();
        boolean hasBLEPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarseLocationPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasPhoneStatePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        boolean isEnabled = bleManager.isBluetoothEnabled();
        // Bluetooth, coarse location and phone state must all be granted, and Bluetooth must also
        // be on.
        boolean validPermission = hasBLEPermission && hasCoarseLocationPermission && hasPhoneStatePermission;
        if (validPermission && isEnabled) {
            // Passing this check is what marks row 0 as passed.
            handler.sendEmptyMessage(33);
            return true;
        } else {
            if (needRequest) {
                if (validPermission) {//permission ok,request enable
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // With the permissions granted but Bluetooth off, the system enable dialog
                    // opens, and 5539 fails row 0 if the user has not enabled it within 5539 ms.
                    startActivityForResult(enableBtIntent, 17);
                    handler.sendEmptyMessageDelayed(5539, 5539);
                } else {//request permissions
                    ActivityCompat.requestPermissions(activity,
                            new String[]{
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.BLUETOOTH,
                                    Manifest.permission.READ_PHONE_STATE
                            }, 10);
                    // Missing permissions are requested together with request code 10, and 5540
                    // fails row 0 if no answer arrives within 5540 ms.
                    handler.sendEmptyMessageDelayed(5540, 5540);
                }
            } else {
                // Without asking, a failed check fails row 0 at once.
                sendCheckResult(49);
            }
            return false;
        }
    }

    /**
     * Status 1 passes row 3, status 2 passes row 4 and starts the command phase, and -1 handles a
     * lost connection; other codes are only logged.
     */
    public ConnectionCallback deviceCallback = new ConnectionCallback() {
        @Override
        public void onStatusChanged(int status, byte[] rawData, String infoData) {
            Logger.log("onDeviceCallback:" + status);
            if (handler == null) return;
            switch (status) {
                // Cancels the connection timeout and starts a 3536 ms timer that status 2 cancels.
                case 1:
                    handler.removeMessages(33237);
                    handler.sendEmptyMessage(36);
                    handler.sendEmptyMessageDelayed(3536, 3536);
                    break;
                case -1:
                    Logger.log("device disconnected:" + macAddress);
                    // A disconnect while the connection timeout is pending fires it now instead of
                    // waiting, which fails row 3.
                    if (handler.hasMessages(33237)) {
                        handler.removeMessages(33237);
                        handler.sendEmptyMessage(33237);
                    }
                    // A disconnect caused by Bluetooth being turned off fails row 0 instead.
                    if (!bleManager.isBluetoothEnabled()) {
                        sendCheckResult(49);
                    }
                    break;
                case 2:
                    // Message 161 logs the connection time and then posts 22 to load the commands.
                    handler.removeMessages(3536);
                    handler.sendEmptyMessage(37);
                    handler.sendEmptyMessage(161);
                    break;
            }
        }
    };
    /**
     * Each reply is logged with its prefix data and message 23 sends the next command, so commands
     * go strictly one after another.
     */
    public CommandCallback writeCallback = new CommandCallback() {
        @Override
        public void onResult(CommandResult result) {
            appendLog("<<" + HexUtil.bytesToHexLog(result.prefixData) + "\n");
            handler.sendEmptyMessage(23);
        }
    };
    /**
     * The queue of parsed commands that sendNextCommand takes from the front; it is set to null
     * once it empties.
     */
    public List<PduAddress> extendCommands;

    /**
     * 获取检测脚本
     */
    public final void loadExtendCommands() {
        // Does nothing unless the device is ready, so no message is posted to move the check on.
        if (bleManager.isDeviceReady(macAddress)) {
            extendCommands = new ArrayList<>(16);
            SimErrorTips checkInfo = this.checkInfo;
            if (checkInfo != null) {
                String[] extendMessage = checkInfo.getExtendMessage();
                // Texts that PduAddress.parseText cannot parse return null and are skipped.
                for (String exCmd : extendMessage) {
                    PduAddress addr = PduAddress.parseText(exCmd);
                    if (addr != null) extendCommands.add(addr);
                }
            }
            // With no commands, row 4 passes and message 38 ends the check with result 0.
            if (extendCommands.size() > 0) {
                handler.sendEmptyMessage(23);
            } else {
                handler.sendEmptyMessage(37);
                handler.sendEmptyMessage(38);
            }
        }
    }

    @Override
    public void handleLoadingMessage(Message msg) {
        int type = msg.what;
        // 33~37: 各检测项通过, 49~53: 各检测项失败
        switch (type) {
            // Continues to the scan only when the permissions are granted and Bluetooth is already
            // on.
            case 17:
                if (checkBleStatus(true)) {
                    startScan();
                }
                break;
            // Starts a run: marks the check as running and clears the row 1 and row 2 flags before
            // resetting the UI.
            case 16:
                checkRunning = true;
                gsimFound = false;
                simIdFound = false;
                startCheck();
                break;
            case 22:
                Logger.log("check:ext cmd");
                loadExtendCommands();
                break;
            // Ticks the wave once a second and stops once it reports full.
            case 144:
                if (!waveProgress.isFull()) {
                    int progress = waveProgress.getProgress() + 1000;
                    waveProgress.setProgress(progress);
                    handler.sendEmptyMessageDelayed(144, 1000);
                    Logger.log("tickDown:" + progress);
                } else handler.removeMessages(msg.what);
                break;
            case 33:
            case 36:
            case 37:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
                highlightCheckResult(msg.what);
                break;
            // Message 34 and 35 also record that the row 1 and row 2 steps passed, which message
            // 15538 reads later.
            case 34:
                gsimFound = true;
                highlightCheckResult(type);
                break;
            case 35:
                simIdFound = true;
                highlightCheckResult(type);
                break;

            // The connection timed out, so row 3 fails.
            case 33237:
                sendCheckResult(52);
                break;
            // The enable or permission request got no answer in time, so row 0 fails.
            case 5539:
            case 5540:
                sendCheckResult(49);
                break;
            case 23:
                sendNextCommand();
                break;
            // Moves from connection to the command phase, logging how long the connection took.
            case 161:
                appendLog(String.format("#Connect#conTime:%sms", SystemClock.uptimeMillis() - startTime));
                startTime = 0;
                handler.sendEmptyMessage(22);
                break;
            // Opens the return screen and finishes the current activity.
            case 167:
                startDetail(ReturnGoodsFragment.class, null);
                getActivity().finish();
                break;
            // Message 38 comes after all commands are sent, and 54 when the device is lost between
            // commands; both end with result 0 and write the log out.
            case 38:
            case 54:
                sendCheckResult(0);
                App.flushLog();
                break;
            // No device found fails row 0; devices found but none passing the prefix and distance
            // test fail row 1; row 1 passed but no target fails row 2 after passing row 3;
            // otherwise row 3 fails.
            case 15538:
                if (!gsimFound) {
                    sendCheckResult(msg.arg1 == 0 ? 49 : 50);
                } else if (!simIdFound) {
                    handler.sendEmptyMessage(36);
                    sendCheckResult(51);
                } else sendCheckResult(52);
                break;
            case 25:
                int checkRet = msg.arg1;
                // Removes every pending message and timeout, including the wave tick, before
                // stopping.
                handler.removeCallbacksAndMessages(null);
                stopCheck();
                Logger.log("stopCheck:" + checkRet + ",isChecking=" + checkRunning);
                // Only the first result of a run goes further; results posted after it still stop
                // the UI but are not replayed.
                if (!checkRunning) return;
                checkRunning = false;
                // A positive result is posted again as its own code so that row is shown as
                // failed; 0 marks no row.
                if (checkRet > 0) handler.sendEmptyMessage(checkRet);
                break;
            default:
                super.handleLoadingMessage(msg);
                break;

        }
    }

    /**
     * 发送下一串指令
     */
    public final void sendNextCommand() {
        // An empty queue ends the command phase: row 4 passes and message 38 ends the check.
        if (extendCommands.isEmpty()) {
            extendCommands = null;
            handler.removeMessages(23);
            handler.sendEmptyMessage(37);
            handler.sendEmptyMessage(38);
        } else if (!bleManager.isDeviceReady(macAddress)) {
            handler.sendEmptyMessage(54);
        } else {
            // The head is removed before sending, so each command is sent once; the device is
            // reset before each command.
            PduAddress address = extendCommands.remove(0);
            appendLog(">>" + HexUtil.bytesToHexLog(address.data) + "\n");
            bleManager.resetDevice(macAddress);
            bleManager.sendApdu(macAddress, address, writeCallback);
        }
    }

}
