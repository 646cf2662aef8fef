/*
 * Runs a five-row device check over Bluetooth LE and shows a pass or fail mark on each row. Every
 * step runs as a message on the fragment's handler, and handleLoadingMessage dispatches them. The
 * usual path is CMD_CHECK_START, showCheckingState, then CMD_CHECK_BLE and checkBluetoothStatus.
 * From there startScan either finds and connects to the stored MAC address or reuses a ready
 * device, then CMD_EXT_COMMAND runs prepareCommands and sendNextCommand one command at a time, and
 * CMD_STOP_CHECK ends it. The shared state is the checking flag, foundGsim and foundSimId,
 * macAddress, the command queue and the static log buffer. Help texts come from a server request,
 * with a cached copy as fallback.
 */
package app.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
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
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.ble.link.BleClient;
import app.ble.link.CommandCallback;
import app.ble.link.ConnectionCallback;
import app.ble.link.HexUtil;
import app.ble.link.PduAddress;
import app.ble.link.ScanListener;
import app.common.Logger;
import app.common.NetworkUtils;
import app.config.AppConstants;
import app.dialog.MessageDialog;
import app.model.ApiResult;
import app.model.SimCard;
import app.model.SimErrorTips;
import app.util.AppSettings;
import app.util.NumberSyncManager;
import app.util.PayRequests;
import app.dialog.Dialog2;
import app.dialog.DialogClickListener;

/**
 * Sim卡检测中
 */
@ContentView(R.layout.fragment_check)
public class SimCheckFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Handler message codes. Several timeout codes have the same value as the delay in
     * milliseconds used when they are posted. CMD_CHECK_BLE is also the request code for the
     * Bluetooth enable activity.
     */
    final static private int CMD_CHECK_START = 0x10;
    final static private int CMD_CHECK_BLE = 0x11;
    final static private int CMD_EXT_COMMAND = 0x16;
    final static private int CMD_NEXT_COMMAND = 0x17;
    final static private int CMD_STOP_CHECK = 0x19;
    final static private int CMD_CHECK_FINISHED = 0x26;
    final static private int CMD_DEVICE_NOT_READY = 0x36;
    final static private int CMD_UI_REFRESH = 0x90;
    final static private int CMD_CONNECTED_DEVICE = 0xa1;
    final static private int CMD_READY_TIMEOUT = 3536;
    final static private int CMD_ON_ENABLE_TIMEOUT = 5539;//用户未选择是否开启蓝牙
    final static private int CMD_ON_PERMISSON_TIMEOUT = 5540;
    final static private int CMD_ON_SCAN_TIMEOUT = 15538;
    final static private int CMD_CONNECT_TIMEOUT = 33237;

    /**
     * Result codes serve as handler message codes and as arg1 of CMD_STOP_CHECK. Each OK/FAIL pair
     * drives one row: POWER is row 0, SIGN row 1, ID row 2, OTHER row 3 and REAL row 4.
     * RESULT_FAIL is zero, and CMD_STOP_CHECK re-posts only positive codes, so zero means the
     * check stops without marking any row.
     */
    final static private int RESULT_FAIL = 0x00;
    final static private int RESULT_OK_POWER = 0x21;
    final static private int RESULT_OK_SIGN = 0x22;
    final static private int RESULT_OK_ID = 0x23;
    final static private int RESULT_OK_OTHER = 0x24;
    final static private int RESULT_OK_REAL = 0x25;
    final static private int RESULT_FAIL_POWER = 0x31;
    final static private int RESULT_FAIL_SIGN = 0x32;
    final static private int RESULT_FAIL_ID = 0x33;
    final static private int RESULT_FAIL_OTHER = 0x34;
    final static private int RESULT_FAIL_REAL = 0x35;

    /**
     * Static, so every instance shares one log. It is created and cleared under the class lock,
     * and each entry is followed by a comma; uploadLog sends it and resets it to null.
     */
    public static StringBuilder logBuffer;
    /**
     * Two-digit year followed by the time to the second; used for the timestamp in the version
     * text.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
    @ViewInject(R.id.toolbar_menu)
    public TextView toolbarMenu;
    @ViewInject(R.id.btn_reset)
    public TextView resetButton;
    @ViewInject(R.id.tv_tip_msg)
    public TextView tipMessage;
    @ViewInject(R.id.ww_progress)
    public WaterWaveProgress waterWaveProgress;
    @ViewInject(R.id.iv_0)
    public ImageView statusIcon0;
    @ViewInject(R.id.iv_1)
    public ImageView statusIcon1;
    @ViewInject(R.id.iv_2)
    public ImageView statusIcon2;
    @ViewInject(R.id.iv_3)
    public ImageView statusIcon3;
    @ViewInject(R.id.iv_4)
    public ImageView statusIcon4;
    @ViewInject(R.id.tv_version)
    public TextView versionText;
    @ViewInject(R.id.btn_call_im)
    public TextView callImButton;
    @ViewInject(R.id.t_0)
    public TextView statusLabel0;
    @ViewInject(R.id.t_1)
    public TextView statusLabel1;
    @ViewInject(R.id.t_2)
    public TextView statusLabel2;
    @ViewInject(R.id.t_3)
    public TextView statusLabel3;
    @ViewInject(R.id.t_4)
    public TextView statusLabel4;
    /**
     * Both are set in initViews. Labels turn gray while a check runs and black once their row has
     * a result.
     */
    public int blackColor;
    public int grayColor;
    @ViewInject(R.id.s_0)
    public TextView resultText0;
    @ViewInject(R.id.s_1)
    public TextView resultText1;
    @ViewInject(R.id.s_2)
    public TextView resultText2;
    @ViewInject(R.id.s_3)
    public TextView resultText3;
    @ViewInject(R.id.s_4)
    public TextView resultText4;
    @ViewInject(R.id.pbar_0)
    public View progress0;
    @ViewInject(R.id.pbar_2)
    public View progress2;
    @ViewInject(R.id.pbar_3)
    public View progress3;
    @ViewInject(R.id.pbar_4)
    public View progress4;
    @ViewInject(R.id.pbar_1)
    public View progress1;
    /**
     * Shared client obtained in initViews; every scan, connect and command goes through it.
     */
    public BleClient bleClient;
    /**
     * True while a search started by startScan is running. A true value makes the next startScan
     * pause 200 ms after stopping the old search.
     */
    public boolean scanStarted = false;
    /**
     * True from CMD_CHECK_START until the first CMD_STOP_CHECK. Only that first stop re-posts its
     * result, and later stops only reset the UI.
     */
    public boolean checking = false;
    /**
     * Uptime reference for the logged durations. It is set when the search starts, reset when the
     * device is found so that connection time is measured, and zeroed after connection.
     */
    public long checkStartTime;
    /**
     * Taken from the paired record. It is compared against scan addresses with colons removed and
     * upper-cased, so it must be stored in that form to match.
     */
    public String macAddress;
    /**
     * FIFO of commands, consumed from index 0. It is null before prepareCommands and again after
     * the last command.
     */
    public List<PduAddress> pendingCommands;
    public SimCard mPairSim;
    public MessageDialog dialog;
    public SimErrorTips checkInfo;
    /**
     * Set by RESULT_OK_SIGN and RESULT_OK_ID, cleared on CMD_CHECK_START, and read by
     * CMD_ON_SCAN_TIMEOUT to choose which row fails.
     */
    public boolean foundGsim;
    public boolean foundSimId;

    @Override
    public boolean isActionBarEnabled() {
        return true;
    }

    @Override
    public int getTitleRes() {
        return R.string.btn_sim_check;
    }

    @Override
    public int getStatsIdRes() {
        return 98;
    }

    /**
     * On API 29 and above it returns an empty string. Below that it returns the ids of slots 0 and
     * 1 as "{a,b}". The result is shown under the version text and added to the uploaded log.
     */
    public final String obtainIds() {
        //设备ID仅在android 10.0以下读取
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return "";
        }
        String id0 = NetworkUtils.getDeviceId(0);
        String id1 = NetworkUtils.getDeviceId(1);
        return String.format("{%s,%s}", id0, id1);
    }

    @Override
    public void load(HttpManager http) {
        super.load(http);
        loadPairedSim();
        RequestParams params = PayRequests.buildPayParams("https://api.simbox.example/check/getCheckMsg");
        http.post(params, new JsonCallback(this, "https://api.simbox.example/check/getCheckMsg") {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                ApiResult<SimErrorTips> apiResult = gson.fromJson(result, new TypeToken<ApiResult<SimErrorTips>>() {
                }.getType());
                // A successful response with a first item is kept and also stored raw in
                // AppSettings, keyed by the request URL, for later offline use.
                if (apiResult != null && apiResult.isSuccess()) {
                    checkInfo = apiResult.getFirstItem();
                    if (checkInfo != null) {
                        AppSettings.putString("https://api.simbox.example/check/getCheckMsg", result);
                    }
                } else {
                    super.onSuccessFail(apiResult);
                    checkInfo = null;
                }
                // 加载缓存
                if (checkInfo == null) {
                    String cachedRes = AppSettings.getString("https://api.simbox.example/check/getCheckMsg");
                    apiResult = gson.fromJson(cachedRes, new TypeToken<ApiResult<SimErrorTips>>() {
                    }.getType());
                    if (apiResult != null && apiResult.isSuccess()) {
                        checkInfo = apiResult.getFirstItem();
                    }
                } else {
                    // Empty server strings leave the layout defaults in place.
                    if (!TextUtils.isEmpty(checkInfo.getBtnName())) {
                        callImButton.setText(checkInfo.getBtnName());

                    }
                    if (!TextUtils.isEmpty(checkInfo.getCheckTips())) {
                        tipMessage.setText(checkInfo.getCheckTips());
                    }
                }
            }
        });


    }

    /**
     * Needs network; without it the method only shows a toast.
     */
    public final void openImChat() {
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            Toast.makeText(getContext(), R.string.title_network_err, Toast.LENGTH_SHORT).show();
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("en_title", getString(R.string.callus_im));
        // The button link from checkInfo is used when present; otherwise the default chat URL is
        // used.
        String url = null;
        if (checkInfo != null) {
            url = checkInfo.getBtnLinkUrl();
        }
        bundle.putString("en_url", TextUtils.isEmpty(url) ? AppConstants.DEFAULT_IM_URL : url);
        startDetail(WebFragment.class, bundle);
    }

    /**
     * Wires every clickable view to onClick and fetches colors before any check can run.
     */
    @Override
    public void initViews(View rootView) {
        super.initViews(rootView);
        initLayout();
        grayColor = getResources().getColor(R.color.textGray9B);
        blackColor = getResources().getColor(R.color.gc_black);
        toolbarMenu.setText(R.string.upload_ok);
        toolbarMenu.setOnClickListener(this);
        callImButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        resultText0.setOnClickListener(this);
        resultText1.setOnClickListener(this);
        resultText2.setOnClickListener(this);
        resultText3.setOnClickListener(this);
        resultText4.setOnClickListener(this);
        bleClient = BleClient.getInstance(getContext());
        if (arguments != null) {
            // The TEST flag injects a sample data text so the version line can be seen without
            // real arguments.
            if (arguments.getBoolean("TEST")) {
                arguments.putString("en_data_text", "21470 00000 00000 00123");
            }
            String text = arguments.getString("en_data_text", null);
            if (text != null) {
                // Builds "v<versionCode> <text> \t <timestamp>" on one line, then appends the ids
                // from obtainIds on the next.
                text += " \t " + dateFormat.format(System.currentTimeMillis());
                versionText.setText(String.format("v%s %s\n", App.versionCode, text));
                text = obtainIds();
                versionText.append(text);
            }
        }
    }

    public final void initLayout() {
    }

    /**
     * Returns true and posts RESULT_OK_POWER only when every needed permission is granted and the
     * adapter is on. When autoRequest is false, any shortfall stops the check with
     * RESULT_FAIL_POWER. When it is true, the method starts one request and returns false, and
     * onActivityResult or onRequestPermissionsResult continues the flow. A timeout covers the user
     * not answering.
     */
    @SuppressLint("InlinedApi")
    public final boolean checkBluetoothStatus(boolean autoRequest) {
        Logger.e("checkBLEStatus:" + autoRequest);
        final FragmentActivity act = getActivity();
        // Each flag is 1 when granted and 0 when not, so the later tests read them as booleans.
        int PERMS_BLUETOOTH = PackageManager.PERMISSION_GRANTED
                == ContextCompat.checkSelfPermission(act, Manifest.permission.BLUETOOTH) ? 1 : 0;
        int PERMS_LOCATION = 0;
        int PERMS_PHONE = 0;
        boolean MORE_TO_29 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        // API 29 and above need fine location and skip the phone-state permission by setting it to
        // 1. Older versions need coarse location plus phone state.
        if (MORE_TO_29) {
            PERMS_LOCATION = PackageManager.PERMISSION_GRANTED
                    == ContextCompat.checkSelfPermission(act, Manifest.permission.ACCESS_FINE_LOCATION) ? 1 : 0;
            PERMS_PHONE = 1;
        } else {
            PERMS_LOCATION = PackageManager.PERMISSION_GRANTED
                    == ContextCompat.checkSelfPermission(act, Manifest.permission.ACCESS_COARSE_LOCATION) ? 1 : 0;
            PERMS_PHONE = PackageManager.PERMISSION_GRANTED
                    == ContextCompat.checkSelfPermission(act, Manifest.permission.READ_PHONE_STATE) ? 1 : 0;
        }


        boolean BT_ENABLED = bleClient.isBluetoothEnabled();
        boolean BLE_STATUS = PERMS_BLUETOOTH == 1 && PERMS_LOCATION == 1 && PERMS_PHONE == 1;
        if (BLE_STATUS && BT_ENABLED) {
            handler.sendEmptyMessage(RESULT_OK_POWER);
            return true;
        }
        // Permissions are asked for first; the enable prompt only appears once they are all
        // granted.
        if (autoRequest) {
            if (BLE_STATUS) {
                //请求开启蓝牙（对读写权限无影响）
                Intent requestIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The result arrives in onActivityResult with CMD_CHECK_BLE as the request code.
                startActivityForResult(requestIntent, CMD_CHECK_BLE);
                // If nothing answers within 5539 ms, handleLoadingMessage marks row 0 failed.
                // onActivityResult cancels this only when the adapter is on.
                handler.sendEmptyMessageDelayed(CMD_ON_ENABLE_TIMEOUT, 5539);

            } else {
                // request authorization
                List<String> neededPermissions = new ArrayList<String>();
                if (PERMS_BLUETOOTH == 0) {
                    neededPermissions.add(Manifest.permission.BLUETOOTH);
                }
                if (PERMS_LOCATION == 0) {
                    if (MORE_TO_29) {
                        neededPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    } else {
                        neededPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    }
                }
                if (PERMS_PHONE == 0) {
                    neededPermissions.add(Manifest.permission.READ_PHONE_STATE);
                }
                // Only the missing permissions are requested. For example, with Bluetooth granted
                // and location denied below API 29, the array holds just coarse location.
                int requestCode = 10;
                ActivityCompat.requestPermissions(act, neededPermissions.toArray(new String[neededPermissions.size()]),
                        requestCode);
                // Removed in onRequestPermissionsResult; if it fires first, the check stops with
                // RESULT_FAIL_POWER.
                handler.sendEmptyMessageDelayed(CMD_ON_PERMISSON_TIMEOUT, 5540);
            }
        } else {
            sendResultMessage(RESULT_FAIL_POWER);
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (bleClient.isBluetoothEnabled()) {
            handler.removeMessages(CMD_ON_ENABLE_TIMEOUT);
        }
        // The toolbar menu is disabled only between showCheckingState and stopCheckingState, so
        // the scan resumes only while a check is in progress.
        if (checkBluetoothStatus(false) && !toolbarMenu.isEnabled()) {
            startScan();
        }
    }

    /**
     * One command per call. The callback posts CMD_NEXT_COMMAND again, so commands run strictly
     * one after another on the handler thread.
     */
    public final void sendNextCommand() {
        // An empty queue means every command got a reply. Row 4 is marked OK, and
        // CMD_CHECK_FINISHED then stops with code zero, which adds no further row.
        if (pendingCommands.size() <= 0) {
            pendingCommands = null;
            handler.removeMessages(CMD_NEXT_COMMAND);
            handler.sendEmptyMessage(RESULT_OK_REAL);
            handler.sendEmptyMessage(CMD_CHECK_FINISHED);
            return;
        }
        // If the device dropped between commands, CMD_DEVICE_NOT_READY stops the check with code
        // zero, and row 4 keeps any earlier mark.
        if (!bleClient.isDeviceReady(macAddress)) {
            handler.sendEmptyMessage(CMD_DEVICE_NOT_READY);
            return;
        }
        // The request goes to the log with a ">>" prefix and the reply with "<<", so the uploaded
        // log pairs them in order.
        PduAddress pduAddress = pendingCommands.remove(0);
        appendLog(">>" + HexUtil.bytesToHexLog(pduAddress.data) + "\n");
        bleClient.resetDevice(macAddress);
        bleClient.sendApdu(macAddress, pduAddress, commandCallback);
    }

    /**
     * Called with each command's result. It logs the reply prefix and moves the queue forward
     * through the handler rather than calling sendNextCommand directly.
     */
    public CommandCallback commandCallback = new CommandCallback() {
        @Override
        public void onResult(CommandResult result) {
            String readLog = HexUtil.bytesToHexLog(result.prefixData);
            appendLog("<<" + readLog + "\n");
            handler.sendEmptyMessage(CMD_NEXT_COMMAND);
        }
    };

    /**
     * Does nothing, and posts nothing, when the device is not ready. Otherwise it fills the queue
     * and starts it, or finishes at once when the queue is empty.
     */
    public final void prepareCommands() {
        if (bleClient.isDeviceReady(macAddress)) {
            pendingCommands = new ArrayList<>(16);
            if (checkInfo != null) {
                // Each extend-message string is parsed into a PDU, and strings that parse to null
                // are skipped.
                String[] commands = checkInfo.getExtendMessage();
                for (String cmd : commands) {
                    PduAddress cmdPdu = PduAddress.parseText(cmd);
                    if (cmdPdu != null) {
                        pendingCommands.add(cmdPdu);
                    }
                }
            } else {
                // Without help data, a single command is built from the paired SIM id; an empty
                // result leaves the queue empty.
                String command = NumberSyncManager.getCommand(mPairSim.getSimId(), 0x000B, 0);
                if (!TextUtils.isEmpty(command)) {
                    PduAddress cmdPdu = PduAddress.parseText(command);
                    if (cmdPdu != null) {
                        pendingCommands.add(cmdPdu);
                    }
                }
            }
            // An empty queue still counts as success: row 4 is marked OK and the check finishes.
            if (pendingCommands.size() > 0) {
                handler.sendEmptyMessage(CMD_NEXT_COMMAND);
            } else {
                handler.sendEmptyMessage(RESULT_OK_REAL);
                handler.sendEmptyMessage(CMD_CHECK_FINISHED);
            }
        }
    }

    /**
     * Turns connection status into rows. Status 1 marks row 3 OK and starts a 3536 ms ready timer.
     * Status 2 cancels that timer, marks row 4 OK and moves on to the commands. Status -1 handles
     * a drop.
     */
    public ConnectionCallback deviceCallback = new ConnectionCallback() {
        @Override
        public void onStatusChanged(int status, byte[] atr, String mac) {
            Logger.e("onDeviceCallback:" + status);
            // The handler can be gone after the fragment is torn down, and late callbacks are then
            // ignored.
            if (handler == null) {
                return;
            }
            switch (status) {
                case 1:
                    handler.removeMessages(CMD_CONNECT_TIMEOUT);
                    handler.sendEmptyMessage(RESULT_OK_OTHER);
                    handler.sendEmptyMessageDelayed(CMD_READY_TIMEOUT, 3536);
                    break;
                case 2:
                    handler.removeMessages(CMD_READY_TIMEOUT);
                    handler.sendEmptyMessage(RESULT_OK_REAL);
                    handler.sendEmptyMessage(CMD_CONNECTED_DEVICE);
                    break;
                case -1:
                    Logger.e("device disconnected:" + macAddress);
                    // If the drop happens while the connect timer is still pending, the timeout is
                    // fired at once, so row 3 fails without waiting the full 33237 ms.
                    if (handler.hasMessages(CMD_CONNECT_TIMEOUT)) {
                        handler.removeMessages(CMD_CONNECT_TIMEOUT);
                        handler.sendEmptyMessage(CMD_CONNECT_TIMEOUT);
                    }
                    // A drop caused by the adapter being turned off is reported on row 0 instead.
                    if (!bleClient.isBluetoothEnabled()) {
                        sendResultMessage(RESULT_FAIL_POWER);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Every stop goes through here. The handler clears all queued messages first and then re-posts
     * this result, so it is the last row update of the check.
     */
    public final void sendResultMessage(int result) {
        Message msg = handler.obtainMessage(CMD_STOP_CHECK);
        msg.arg1 = result;
        msg.sendToTarget();
    }

    public final void startScan() {
        clearLog();
        appendLog("@CHECK");

        String text = arguments.getString("en_data_text", null);
        if (text != null) {
            text += " \t " + dateFormat.format(System.currentTimeMillis());
            versionText.setText(String.format("v%s %s\n", App.versionCode, text));
            text = obtainIds();
            versionText.append(text);
            appendLog(text);
        }
        // With the adapter off, the check stops on row 0 before any search.
        if (!bleClient.isBluetoothEnabled()) {
            sendResultMessage(RESULT_FAIL_POWER);
            Logger.i("scan fail: Bluetooth is closed");
            return;
        }
        Logger.e("start scaningStatus: " + scanStarted);
        // Any earlier search is stopped first. If one was running, the 200 ms sleep gives it time
        // to end before a new one starts.
        bleClient.stopScan();
        if (scanStarted) {
            SystemClock.sleep(200);
            scanStarted = false;
        }

        // A missing pair record is only logged and uploaded; the check carries on if a MAC address
        // is still set.
        if (mPairSim == null) {
            final String errLog = "#!![mPairSim is null]";
            appendLog(errLog);
            uploadLog();
        }
        // Without a MAC address there is nothing to match, so the log is uploaded, the check stops
        // with code zero and an error toast is shown.
        if (TextUtils.isEmpty(macAddress)) {
            final String errLog = "#!![MacAddress is null]";
            appendLog(errLog);
            uploadLog();
            sendResultMessage(0);
            Toast.makeText(getContext(), R.string.tip_sys_err, Toast.LENGTH_SHORT).show();
            return;
        }
        // An already-connected device skips scanning. Rows 0 to 3 are marked OK at 0, 500, 1000
        // and 1300 ms, and the commands start at 1400 ms.
        if (bleClient.isDeviceReady(macAddress)) {
            handler.sendEmptyMessage(RESULT_OK_POWER);
            handler.sendEmptyMessageDelayed(RESULT_OK_SIGN, 500);
            handler.sendEmptyMessageDelayed(RESULT_OK_ID, 1000);
            handler.sendEmptyMessageDelayed(RESULT_OK_OTHER, 1300);
            handler.sendEmptyMessageDelayed(CMD_EXT_COMMAND, 1400);
            return;
        }
        scanStarted = true;
        bleClient.stopScan();
        // The search start time is measured from here and logged when the device is found or when
        // the search stops.
        checkStartTime = SystemClock.uptimeMillis();
        // The listener keeps its own state per search. found makes sure the connect happens only
        // once, and the two sets count distinct devices by prefix.
        bleClient.startSearch(new ScanListener() {
            boolean found = false;
            public HashSet<BluetoothDevice> otherDevices = new HashSet<>();
            public HashSet<BluetoothDevice> gsimDevices = new HashSet<>();

            // Reports the total number of distinct devices seen as arg1. CMD_ON_SCAN_TIMEOUT uses
            // zero to decide that Bluetooth itself seems not to work.
            @Override
            public void onSearchStopped() {
                Message msg = handler.obtainMessage(CMD_ON_SCAN_TIMEOUT);
                msg.arg1 = gsimDevices.size() + otherDevices.size();
                msg.sendToTarget();
                String text = "gsim=" + gsimDevices + ",other=" + otherDevices.size();
                Logger.e("onBLEScanTimeout:" + text);
                long spanTime = SystemClock.uptimeMillis() - checkStartTime;
                App.appendLog(String.format("#ScanTimeout#sTime:%sms,%s", spanTime, text));
                App.flushLog();
            }

            @Override
            public void onDeviceFound(SearchResult result) {
                result.getName();
                String deviceMac = result.getAddress().replaceAll(":", "").toUpperCase();
                int rssi = result.rssi;
                double distance = BleClient.rssiToDistance(rssi);
                // Only an exact match with the stored address triggers the connect; other devices
                // are just counted.
                boolean sameDevice = TextUtils.equals(macAddress, deviceMac);
                boolean isGsimDevice = deviceMac.startsWith("80EACA");
                if (sameDevice) {
                    // Duplicate reports of the target after the first one return at once.
                    boolean canConnect = !found;
                    if (!canConnect) {
                        return;
                    }
                    long spanTime = SystemClock.uptimeMillis() - checkStartTime;
                    App.appendLog(String.format("#sTime: %sms", spanTime));
                    found = true;
                    bleClient.stopScan();
                    SystemClock.sleep(100);
                    Logger.e("scanResult:" + macAddress + "  " + rssi);
                    scanStarted = false;
                    // The timer restarts here, so CMD_CONNECTED_DEVICE logs only the connection
                    // time.
                    checkStartTime = SystemClock.uptimeMillis();
                    // Seeing the exact device proves rows 1 and 2 before the connect starts.
                    handler.sendEmptyMessage(RESULT_OK_SIGN);
                    handler.sendEmptyMessage(RESULT_OK_ID);
                    bleClient.connect(macAddress, rssi, deviceCallback);
                    // Removed when status 1 arrives. If it fires first, row 3 fails.
                    handler.sendEmptyMessageDelayed(CMD_CONNECT_TIMEOUT, 33237);
                } else {
                    // Devices with this prefix are kept apart from all others. The first such
                    // device, if its estimated distance is between 0 and 0.35, marks row 1 OK even
                    // when its address does not match.
                    if (isGsimDevice) {
                        boolean isNearDevice = distance > 0 && distance < 0.35 && gsimDevices.size() == 0;
                        if (isNearDevice) {
                            handler.sendEmptyMessage(RESULT_OK_SIGN);
                        }
                        gsimDevices.add(result.device);
                    } else {
                        otherDevices.add(result.device);
                    }
                }
            }

            @Override
            public void onSearchStarted() {
                // do nothing
            }

            @Override
            public void onSearchCanceled() {
                // do nothing
            }
        });

    }

    /**
     * Drops the shared log so that the next appendLog starts a new buffer.
     */
    public void clearLog() {
        synchronized (SimCheckFragment.class) {
            logBuffer = null;
        }
    }

    /**
     * Creates the buffer lazily with double-checked locking on the class. A null text still
     * creates the buffer but appends nothing.
     */
    public void appendLog(String text) {
        if (logBuffer == null) {
            synchronized (SimCheckFragment.class) {
                if (logBuffer == null) {
                    logBuffer = new StringBuilder(256);
                }
            }
        }
        if (text != null) {
            logBuffer.append(text).append(',');
        }
    }

    /**
     * Sends "summary,user,log,ids" as one URL-encoded query value. Nothing is sent when the log is
     * missing or empty.
     */
    public void uploadLog() {
        if (logBuffer == null || logBuffer.length() < 1) {
            return;
        }
        // "# # " stands in when no user tag is set, so the field count stays the same.
        final String user = App.userTag == null ? "# # " : App.userTag;
        final String log = String.format("%s,%s,%s,%s", App.deviceSummary, user, logBuffer.toString(), obtainIds());
        //准备上传服务端
        logBuffer = null;
        try {
            // An encoding failure is caught below, and nothing is sent.
            String url = "https://api.simbox.example/writelog?type=android&msg=" + URLEncoder.encode(log, "utf8");
            RequestParams params = PayRequests.buildPayParams(url);
            x.http().post(params, new JsonCallback(null, url) {
                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    super.onError(ex, isOnCallback);
                    showToast(R.string.title_network_err);
                    Logger.s(log);
                }

                @Override
                public void onSuccess(String result) {
                    super.onSuccess(result);
                    showToast(R.string.log_upload_success);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        // Until help data is loaded from the server or cache, every click only retries the load
        // and shows an error toast.
        if (checkInfo == null) {
            refreshData();
            Toast.makeText(getContext(), R.string.tip_sys_err, Toast.LENGTH_SHORT).show();
            return;
        }
        switch (v.getId()) {
            case R.id.toolbar_menu:
                uploadLog();
                break;
            case R.id.btn_reset:
                Logger.e("onclick:reCheck");
                clearLog();
                handler.sendEmptyMessage(CMD_CHECK_START);
                break;
            case R.id.btn_call_im:
                openImChat();
                break;
            // The result texts s_0 to s_4 are enabled only on failure in highlightCheckResult, so
            // these dialogs explain failed rows. A negative button index means the dialog was
            // dismissed.
            case R.id.s_0:
                dialog = new MessageDialog(null, checkInfo != null ? checkInfo.getErrorBlueTooth() : "",
                        getContext().getString(R.string.btn_i_know), null, new String[]{getString(R.string.btn_goto_enable)},
                        getContext(), Dialog2.DialogStyle.Alert, new DialogClickListener() {
                            @Override
                            public void onClick(Dialog2 dialog, int confirmButtonIndex) {
                                //蓝牙开启问题
                                if (confirmButtonIndex < 0) {
                                    return;
                                }
                                // Reruns the row 0 check with prompts, so the user can grant
                                // permissions or turn the adapter on.
                                checkBluetoothStatus(true);
                            }
                        });
                dialog.setCancelable(false);
                dialog.show();
                break;
            // Rows 1 to 3 show the matching help text with a single acknowledge button and no
            // action.
            case R.id.s_1:
                dialog = new MessageDialog(null, checkInfo != null ? checkInfo.getNoSimCard() : "",
                        getContext().getString(R.string.btn_i_know), null, null,
                        getContext(), Dialog2.DialogStyle.Alert, null);
                dialog.setCancelable(false);
                dialog.show();
                break;
            case R.id.s_2:
                dialog = new MessageDialog(null, checkInfo != null ? checkInfo.getErrorSimCard() : "",
                        getContext().getString(R.string.btn_i_know), null, null,
                        getContext(), Dialog2.DialogStyle.Alert, null);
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
            // The extra button reuses the chat button's current label and opens the same chat
            // page.
            case R.id.s_4:
                dialog = new MessageDialog(null, checkInfo != null ? checkInfo.getDamageSimCard() : "",
                        getContext().getString(R.string.btn_i_know), null, new String[]{callImButton.getText().toString()},
                        getContext(), Dialog2.DialogStyle.Alert, new DialogClickListener() {
                            @Override
                            public void onClick(Dialog2 dialog, int confirmButtonIndex) {
                                if (confirmButtonIndex < 0) {
                                    return;
                                }
                                openImChat();
                            }
                        });
                dialog.setCancelable(false);
                dialog.show();
                break;
            default:
                break;
        }

    }

    //重置绑定显示状态
    public final void resetCheckState() {
        // Without a pair record or an address, a check cannot run, so login is required and the
        // fragment closes. Otherwise only the restart button and the log are reset.
        if (mPairSim == null || macAddress == null) {
            App.requireInstance().requireLogin(this, 0);
            onBackPressed();
        } else {
            resetButton.setText(R.string.btn_restart);
            resetButton.setEnabled(true);
            clearLog();
        }

    }

    /**
     * Puts every row back into a pending spinner state before any result arrives.
     */
    public final void showCheckingState() {
        Logger.e("startCheck");
        progress0.setVisibility(View.VISIBLE);
        progress1.setVisibility(View.VISIBLE);
        progress2.setVisibility(View.VISIBLE);
        progress3.setVisibility(View.VISIBLE);
        progress4.setVisibility(View.VISIBLE);

        statusIcon0.setVisibility(View.GONE);
        statusIcon1.setVisibility(View.GONE);
        statusIcon2.setVisibility(View.GONE);
        statusIcon3.setVisibility(View.GONE);
        statusIcon4.setVisibility(View.GONE);

        resultText0.setVisibility(View.GONE);
        resultText1.setVisibility(View.GONE);
        resultText2.setVisibility(View.GONE);
        resultText3.setVisibility(View.GONE);
        resultText4.setVisibility(View.GONE);

        // Gray labels mark rows without a result; highlightCheckResult turns each one black.
        statusLabel0.setTextColor(grayColor);
        statusLabel1.setTextColor(grayColor);
        statusLabel2.setTextColor(grayColor);
        statusLabel3.setTextColor(grayColor);
        statusLabel4.setTextColor(grayColor);

        resetButton.setText(R.string.sc_checking_tip);
        resetButton.setEnabled(false);
        // Disabling the toolbar menu also marks the check as running for onActivityResult.
        toolbarMenu.setEnabled(false);
        if (waterWaveProgress != null) {
            waterWaveProgress.setProgress(0);
            // The handler adds 1000 every second, so the wave reaches 32700 after about 33 ticks
            // unless stopCheckingState fills it sooner.
            waterWaveProgress.setMaxProgress(32700);
            waterWaveProgress.animateWave();
            handler.sendEmptyMessageDelayed(CMD_UI_REFRESH, 1000);
        }
        //检查蓝牙状态，必要时请求开启或授权
        Message msg = handler.obtainMessage(CMD_CHECK_BLE);
        // arg1 of 1 lets checkBluetoothStatus ask for missing permissions or for enabling the
        // adapter.
        msg.arg1 = 1;
        msg.sendToTarget();
    }

    /**
     * An empty grant array counts as granted because the loop never runs. Granted permissions lead
     * to a recheck that may still prompt to enable the adapter, and any denial stops with
     * RESULT_FAIL_POWER.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        handler.removeMessages(CMD_ON_PERMISSON_TIMEOUT);
        boolean granted = true;
        // Stops at the first denial; only that permission is logged.
        for (int i = 0, n = grantResults.length; i < n; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                Logger.e("permission.DENIED:" + permissions[i]);
                break;
            }
        }
        if (granted) {
            if (checkBluetoothStatus(true)) {
                Logger.e("get permission,try scan");
                startScan();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            Logger.e("get permission fail");
            sendResultMessage(RESULT_FAIL_POWER);
        }
    }

    //向本地缓存查询最后绑定记录
    public final void loadPairedSim() {
        // Runs at most once per instance. A missing cache entry returns without resetting
        // anything, while an unreadable or unsuccessful entry resets the state.
        if (mPairSim != null) {
            return;
        }
        String text = AppSettings.getStringSafe("https://api.simcard.example/number/use/page?returnData=0");
        if (TextUtils.isEmpty(text)) {
            return;
        }
        TypeToken<ApiResult<SimCard>> jsonType = new TypeToken<ApiResult<SimCard>>() {
        };
        ApiResult<SimCard> result = gson.fromJson(text, jsonType.getType());
        if (result == null || !result.isSuccess()) {
            Logger.e("onErrJsonFail:" + text);
            resetCheckState();
            return;
        }
        mPairSim = result.getFirstItem();
        // A valid record sets the address and starts a check at once.
        if (mPairSim != null) {
            macAddress = mPairSim.getMacAddress();
            handler.sendEmptyMessage(CMD_CHECK_START);
        } else {
            resetCheckState();
        }
    }

    /**
     * Ends the running visuals without touching results already shown.
     */
    public final void stopCheckingState() {
        Logger.e("stopCheck");
        // Rows with a result lose their spinner entirely. Rows without one get INVISIBLE, so the
        // layout keeps its space but shows nothing.
        if (statusIcon0.getVisibility() == View.VISIBLE) {
            progress0.setVisibility(View.GONE);
        } else {
            progress0.setVisibility(View.INVISIBLE);
        }
        if (statusIcon1.getVisibility() == View.VISIBLE) {
            progress1.setVisibility(View.GONE);
        } else {
            progress1.setVisibility(View.INVISIBLE);
        }
        if (statusIcon2.getVisibility() == View.VISIBLE) {
            progress2.setVisibility(View.GONE);
        } else {
            progress2.setVisibility(View.INVISIBLE);
        }
        if (statusIcon3.getVisibility() == View.VISIBLE) {
            progress3.setVisibility(View.GONE);
        } else {
            progress3.setVisibility(View.INVISIBLE);
        }
        if (statusIcon4.getVisibility() == View.VISIBLE) {
            progress4.setVisibility(View.GONE);
        } else {
            progress4.setVisibility(View.INVISIBLE);
        }

        toolbarMenu.setEnabled(true);
        if (waterWaveProgress != null) {
            waterWaveProgress.setFull();
            waterWaveProgress.stopAnimateWave();
        }
        resetButton.setText(R.string.btn_restart);
        resetButton.setEnabled(true);
    }

    /**
     * Maps one result code to its row. OK shows result_ok, turns the icon on and makes the text
     * not clickable. FAIL shows result_fail, turns the icon off and lets the text open a help
     * dialog.
     */
    public final void highlightCheckResult(final int checkResult) {
        final String logFlag;
        Logger.e("highlight:checkResult:" + String.format("0x%02x", checkResult)
                + ",foundGSIM=" + foundGsim + ",foundSIMID=" + foundSimId);
        switch (checkResult) {
            // Each case adds a short flag to the log. For example, RESULT_FAIL_SIGN appends
            // "_sF,", so the uploaded log records every row outcome in order.
            case RESULT_OK_POWER:
                progress0.setVisibility(View.GONE);
                resultText0.setVisibility(View.VISIBLE);
                statusIcon0.setVisibility(View.VISIBLE);
                statusLabel0.setTextColor(blackColor);
                resultText0.setText(R.string.result_ok);
                resultText0.setEnabled(false);
                statusIcon0.setActivated(true);
                logFlag = "_bP";
                break;
            case RESULT_OK_SIGN:
                progress1.setVisibility(View.GONE);
                resultText1.setVisibility(View.VISIBLE);
                statusIcon1.setVisibility(View.VISIBLE);
                statusLabel1.setTextColor(blackColor);
                resultText1.setText(R.string.result_ok);
                resultText1.setEnabled(false);
                statusIcon1.setActivated(true);
                logFlag = "_sP";
                break;
            case RESULT_OK_ID:
                progress2.setVisibility(View.GONE);
                resultText2.setVisibility(View.VISIBLE);
                statusIcon2.setVisibility(View.VISIBLE);
                statusLabel2.setTextColor(blackColor);
                resultText2.setText(R.string.result_ok);
                resultText2.setEnabled(false);
                statusIcon2.setActivated(true);
                logFlag = "_idP";
                break;
            case RESULT_OK_OTHER:
                progress3.setVisibility(View.GONE);
                resultText3.setVisibility(View.VISIBLE);
                statusIcon3.setVisibility(View.VISIBLE);
                statusLabel3.setTextColor(blackColor);
                resultText3.setText(R.string.result_ok);
                resultText3.setEnabled(false);
                statusIcon3.setActivated(true);
                logFlag = "_~P";
                break;
            case RESULT_OK_REAL:
                progress4.setVisibility(View.GONE);
                resultText4.setVisibility(View.VISIBLE);
                statusIcon4.setVisibility(View.VISIBLE);
                statusLabel4.setTextColor(blackColor);
                resultText4.setText(R.string.result_ok);
                resultText4.setEnabled(false);
                statusIcon4.setActivated(true);
                logFlag = "_@P";
                break;
            case RESULT_FAIL_POWER:
                progress0.setVisibility(View.GONE);
                resultText0.setVisibility(View.VISIBLE);
                statusIcon0.setVisibility(View.VISIBLE);
                statusLabel0.setTextColor(blackColor);
                resultText0.setText(R.string.result_fail);
                resultText0.setEnabled(true);
                statusIcon0.setActivated(false);
                logFlag = "_bF";
                break;
            case RESULT_FAIL_SIGN:
                progress1.setVisibility(View.GONE);
                resultText1.setVisibility(View.VISIBLE);
                statusIcon1.setVisibility(View.VISIBLE);
                statusLabel1.setTextColor(blackColor);
                resultText1.setText(R.string.result_fail);
                resultText1.setEnabled(true);
                statusIcon1.setActivated(false);
                logFlag = "_sF";
                break;
            case RESULT_FAIL_ID:
                progress2.setVisibility(View.GONE);
                resultText2.setVisibility(View.VISIBLE);
                statusIcon2.setVisibility(View.VISIBLE);
                statusLabel2.setTextColor(blackColor);
                resultText2.setText(R.string.result_fail);
                resultText2.setEnabled(true);
                statusIcon2.setActivated(false);
                logFlag = "_idF";
                break;
            case RESULT_FAIL_OTHER:
                progress3.setVisibility(View.GONE);
                resultText3.setVisibility(View.VISIBLE);
                statusIcon3.setVisibility(View.VISIBLE);
                statusLabel3.setTextColor(blackColor);
                resultText3.setText(R.string.result_fail);
                resultText3.setEnabled(true);
                statusIcon3.setActivated(false);
                logFlag = "_~F";
                break;
            case RESULT_FAIL_REAL:
                progress4.setVisibility(View.GONE);
                resultText4.setVisibility(View.VISIBLE);
                statusIcon4.setVisibility(View.VISIBLE);
                statusLabel4.setTextColor(blackColor);
                resultText4.setText(R.string.result_fail);
                resultText4.setEnabled(true);
                statusIcon4.setActivated(false);
                logFlag = "_@F";
                break;
            // Codes with no row, zero among them, are only logged and add nothing to the check
            // log.
            default:
                logFlag = null;
                Logger.i("!!should not be there,resultType=" + checkResult);
                break;
        }
        if (logFlag != null) {
            appendLog(logFlag);
        }
    }

    /**
     * Every step of the check runs here on the handler thread, so the shared fields need no
     * locking between these cases.
     */
    @Override
    public void handleLoadingMessage(Message msg) {
        switch (msg.what) {
            // Both timeouts mean the user did not finish the prompt, so row 0 fails.
            case CMD_ON_ENABLE_TIMEOUT://拒绝开启蓝牙
            case CMD_ON_PERMISSON_TIMEOUT://拒绝授予权限超时
                sendResultMessage(RESULT_FAIL_POWER);
                break;
            case CMD_NEXT_COMMAND:
                sendNextCommand();
                break;
            //STOP命令应该避免重复提交或意外关闭回调
            case CMD_STOP_CHECK:
                // Clears every pending message, including timeouts, staged rows and wave ticks.
                // The re-post below is queued after the clear, so the final result still reaches
                // its row.
                handler.removeCallbacksAndMessages(null);
                stopCheckingState();
                Logger.e("stopCheck:" + msg.arg1 + ",isChecking=" + checking);
                // A stop after the check already ended only resets the UI and re-posts nothing.
                if (!checking) {
                    break;
                }
                checking = false;
                // Example: the connect timeout sends RESULT_FAIL_OTHER as arg1 0x34; it is
                // re-posted here and row 3 shows the failure. Code zero re-posts nothing.
                if (msg.arg1 > 0) {
                    handler.sendEmptyMessage(msg.arg1);
                }
                break;
            // Moves the wave forward by 1000 each second until it is full or a stop clears the
            // tick.
            case CMD_UI_REFRESH:
                if (!waterWaveProgress.isFull()) {
                    int newProgress = waterWaveProgress.getProgress() + 1000;
                    waterWaveProgress.setProgress(newProgress);
                    handler.sendEmptyMessageDelayed(CMD_UI_REFRESH, 1000);
                    Logger.e("tickDown:" + newProgress);
                } else {
                    handler.removeMessages(msg.what);
                }
                break;
            case CMD_CONNECTED_DEVICE:
                appendLog(String.format("#Connect#conTime:%sms", SystemClock.uptimeMillis() - checkStartTime));
                // Zeroing the timer means the connection time is logged only once per connection.
                checkStartTime = 0;
                handler.sendEmptyMessage(CMD_EXT_COMMAND);
                break;
            // Status 2 did not arrive within 3536 ms of status 1, so row 4 fails.
            case CMD_READY_TIMEOUT:
                sendResultMessage(RESULT_FAIL_REAL);
                break;
            case CMD_CONNECT_TIMEOUT:
                sendResultMessage(RESULT_FAIL_OTHER);
                break;
            // These codes only update their row. SIGN and ID below also record the flags that the
            // scan timeout reads.
            case RESULT_OK_POWER:
            case RESULT_OK_OTHER:
            case RESULT_OK_REAL:
            case RESULT_FAIL_POWER:
            case RESULT_FAIL_SIGN:
            case RESULT_FAIL_ID:
            case RESULT_FAIL_OTHER:
            case RESULT_FAIL_REAL:
                highlightCheckResult(msg.what);
                break;
            case RESULT_OK_SIGN:
                foundGsim = true;
                highlightCheckResult(msg.what);
                break;
            case RESULT_OK_ID:
                foundSimId = true;
                highlightCheckResult(msg.what);
                break;
            // A finished command queue and a lost device both end with code zero, so neither
            // changes a row, and the app log is flushed.
            case CMD_CHECK_FINISHED:
            case CMD_DEVICE_NOT_READY:
                sendResultMessage(RESULT_FAIL);
                App.flushLog();
                break;
            // The flags are reset before the UI reset, so results from an earlier check do not
            // affect the scan-timeout decision.
            case CMD_CHECK_START:
                checking = true;
                foundGsim = false;
                foundSimId = false;
                showCheckingState();
                break;
            // The scan ended without a connect. With no near prefixed device, zero devices seen
            // fails row 0 and any devices seen fail row 1; for example, arg1 of 3 gives
            // RESULT_FAIL_SIGN.
            case CMD_ON_SCAN_TIMEOUT:
                if (!foundGsim) {
                    sendResultMessage(msg.arg1 == 0 ? RESULT_FAIL_POWER : RESULT_FAIL_SIGN);
                } else if (!foundSimId) {
                    // Row 3 is queued before the stop, so it is handled first and survives the
                    // stop's clear; row 2 then fails.
                    handler.sendEmptyMessage(RESULT_OK_OTHER);
                    sendResultMessage(RESULT_FAIL_ID);
                } else {
                    // Both flags are set but no connection followed, so row 3 fails.
                    sendResultMessage(RESULT_FAIL_OTHER);
                }

                break;
            case CMD_EXT_COMMAND:
                Logger.e("check:ext cmd");
                prepareCommands();
                break;
            case CMD_CHECK_BLE:
                Logger.e("onHandlerMessage.CMD_CHECK_BLE");
                // arg1 of 1 comes from showCheckingState and asks for prompts. The scan starts
                // only when the status is already ready.
                boolean shouldRequestOpen = msg.arg1 == 1;
                if (checkBluetoothStatus(shouldRequestOpen)) {
                    startScan();
                }
                break;
            default:
                super.handleLoadingMessage(msg);
                break;
        }
    }
}
