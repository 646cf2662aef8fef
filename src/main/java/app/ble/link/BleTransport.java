/*
 * Drives one BLE link for a single MAC on top of BleDevice and reports to a DeviceListener.
 * connect records the address and listener, registers a status listener and starts the connection;
 * the GATT profile result either enables notifications on the service and notify characteristic or
 * goes to handleConnectFailure, which retries after a pause up to a limit. A successful notify
 * setup reports connect result 1, each notification's bytes go to onDataReceived, and every write
 * goes to the write characteristic, with its result reported as onMtuChanged(0). withClient must
 * be called before connect, write or disconnect, because each of them uses client.
 */
package app.ble.link;

import android.os.SystemClock;
import android.text.TextUtils;

import device.BleDevice;
import ble.callback.GattDataCallback;
import ble.callback.GattProfileCallback;
import callback.WriteCallback;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;
import connect.ConnectStatusListener;

import java.util.UUID;

/**
 * state counts connection retries: connect and each notify attempt set it to 0,
 * handleConnectFailure increments it, and disconnect sets it to 3, so a failure after disconnect
 * is reported without another retry.
 */
public class BleTransport implements Transport {
    //核心控制器
    public DeviceListener callback;
    /**
     * Set only by withClient; the constructor leaves it null.
     */
    public BleDevice client;
    //连接参数
    public BleConnectOptions options;

    //失败重连计数，断开后置为 3
    public int state=0;
    // 设备mac地址
    public String mac;

    //服务号
    public static UUID serviceUuid = new UUID(224304667037696L, -9223371485494954757L);
    //服务Characteristic
    public static UUID characteristicUuid = new UUID(225537322651648L, -9223371485494954757L);
    //服务Notify Characteristic
    public static UUID notifyUuid = new UUID(225404178665472L, -9223371485494954757L);

    /**
     * The four listeners are built once in the constructor and reused for every connect and retry
     * of this transport.
     */
    public ConnectStatusListener connectStatusListener;
    public GattProfileCallback responseListener;
    public GattDataCallback notifyListener;
    public WriteCallback writeListener;

    public BleTransport(){
        BleConnectOptions.Builder builder = new BleConnectOptions.Builder();

        // Each connect call, including each retry, gets a 5000 ms connect timeout and 2 retries,
        // and the same for service discovery.
        builder.setConnectTimeout(5000);
        builder.setConnectRetry(2);
        builder.setServiceDiscoverTimeout(5000);
        builder.setServiceDiscoverRetry(2);
        this.options =builder.build();

        this.connectStatusListener=new ConnectStatusListener() {
            @Override
            public void onConnectStatus(String macAddress, int status) {
                Logger.debug("onConnectStatus:"+macAddress+",status="+status);
                if (callback != null) {
                    // Events for other addresses, or arriving before connect has set callback, are
                    // dropped; statuses other than the three listed are ignored.
                    if (TextUtils.equals(macAddress, mac)) {
                        // 16-已连接，32-已断开，1-连接中
                        switch (status) {
                            case 16:
                                callback.onConnectStatus(1, "ble.onConnectStatusChanged.connect");
                                break;
                            case 32:
                                callback.onConnectStatus(-1,
                                        "ble.onConnectStatusChanged.disconnect");
                                break;
                            case 1:
                                callback.onConnectStatus(0,
                                        "ble.onConnectStatusChanged.connecting");
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        };

        this.responseListener = new GattProfileCallback() {
            @Override
            public void onResult(int code, BleGattProfile data) {
                String result;
                // Maps the result code to a name used only in log lines and failure reasons.
                switch (code) {
                    case 0:
                        result = "REQUEST_SUCCESS";
                        break;
                    case -1:
                        result = "REQUEST_FAILED";
                        break;
                    case -7:
                        result = "REQUEST_TIMEDOUT";
                        break;
                    case -2:
                        result = "REQUEST_CANCELED";
                        break;
                    case -8:
                        result = "REQUEST_OVERFLOW";
                        break;
                    case -10:
                        result = "REQUEST_EXCEPTION";
                        break;
                    case -5:
                        result = "BLUETOOTH_DISABLED";
                        break;
                    case -4:
                        result = "BLE_NOT_SUPPORTED";
                        break;
                    case -3:
                        result = "ILLEGAL_ARGUMENT";
                        break;
                    case -9:
                        result = "REQUEST_DENIED";
                        break;
                    case -6:
                        result = "SERVICE_UNREADY";
                        break;
                    default:
                        result = "UnKnow";
                }

                Logger.debug("--on ble Connect response:"+ code +"(" + result+")"+",data="+(data!=null));
                // Disconnect sets state to 3, and the failure is reported here once without
                // going through handleConnectFailure.
                if (code == -2 || code == -4 || code == -5) {
                    disconnect();
                    callback.onConnectResult(-1, result);
                    return;
                }

                // With success and no profile, notify is enabled anyway on the fixed UUID pair;
                // its outcome arrives later in notifyListener.onStatus.
                if (code == 0) {
                    if (data == null) {
                        Logger.debug("try enable notify:without UUID");
                        client.enableNotify(mac, serviceUuid, notifyUuid, notifyListener);
                        // Resetting state here gives the notify step a fresh retry budget if
                        // onStatus then fails.
                        state = 0;
                    } else {
                        if (data.containsCharacter(serviceUuid, notifyUuid)) {
                            Logger.debug("try enable notify");
                            client.enableNotify(mac, serviceUuid, notifyUuid, notifyListener);
                            state = 0;
                        } else {
                            BleGattService bgs;
                            // Whether the service alone is found or not at all only changes the
                            // failure label; both paths retry the same way.
                            if ((bgs = data.getService(serviceUuid)) != null) {
                                Logger.debug("found uuid{S_UUID-N_UUID} fail: S_UUID-" + bgs.getUUID());
                                handleConnectFailure("UUID{S_UUID-} ");
                            } else {
                                Logger.debug("found uuid{S_UUID-N_UUID} fail: " + data.getServices());
                                handleConnectFailure("UUID{} ");
                            }
                        }
                    }
                } else {
                    handleConnectFailure(result);
                }
            }
        };

        this.notifyListener=new GattDataCallback() {
            @Override
            public void onStatus(int status) {
                Logger.debug("enable notify :"+(status>=0));
                // Any status of 0 or more counts as success and ends connecting with result 1.
                if (status >= 0) {
                    callback.onConnectResult(1, "CONNECT.TIME.DEBUG");

                } else {
                    Logger.debug("device can't enable notify:" + mac);
                    handleConnectFailure("enNotifyFail");
                }
            }

            @Override
            public void onNotifyData(UUID ser, UUID noty, byte[] data) {
                callback.onDataReceived(data);
            }
        };

        this.writeListener=new WriteCallback() {
            @Override
            public void onWriteResult(int result) {
                // The write result value is not looked at; each completed write reports 0 to the
                // listener.
                callback.onMtuChanged(0);
            }
        };
    }

    @Override
    public void write(byte[] data) {
        // mac is used as set by the last connect; before any connect it is null.
        if(data==null)  throw new NullPointerException("data is null");
        client.writeData(mac, serviceUuid, characteristicUuid, data, writeListener);

    }

    /**
     * @param callback：Transparent transmission interface
     */
    @Override
    public boolean connect(String address, DeviceListener callback) {
        if(address==null||callback==null) throw new NullPointerException("MacAddress or TranferCallback is null)");
        // An address the device layer already reports as 1 or 2 is refused with false, leaving
        // mac, callback and state unchanged.
        int status = client.getConnectStatus(address);
        if(status==1||status==2){
            Logger.debug("device "+address+" connectStatusListener="+status);
            return false;
        }
        this.mac=address;
        this.callback=callback;
        state = 0;
        //连接状态监听
        client.registerConnectStatus(address, connectStatusListener);
        // The outcome arrives asynchronously in responseListener; true only means the attempt was
        // started.
        client.connectDevice(address, options, responseListener);
        Logger.debug("try connect..."+address);
        return true;
    }

    /**
     * 统一的注销所有代码为一段
     */
    @Override
    public void disconnect() {
        // Setting state to 3 first means a failure reported after this call ends at once with
        // onConnectResult(-1) instead of retrying.
        state =3;
        client.unregisterConnectStatus(mac);
        client.unregisterNotify(mac);
        client.setConnectState(mac, 0);
        SystemClock.sleep(20L);
    }

    /**
     * Returns this so it can be chained right after the constructor.
     */
    public BleTransport withClient(BleDevice client){
        this.client=client;
        return this;
    }

    /**
     * BLE 连接失败
     * 1.清理
     * 2.延迟重连
     * 3.超限失败
     */
    public final void handleConnectFailure(String result) {
        //1.注销监听
        client.unregisterConnectStatus(mac);
        // Registrations are cleared before each retry so the next connectDevice starts from state
        // 0.
        client.setConnectState(mac, 0);
        client.unregisterNotify(mac);
        // The comparison uses the value before the increment: state 0, 1 and 2 retry, giving three
        // retries; the fourth failure reports "Disconnect.try=4".
        if (state++ < 3) {
            Logger.error("connectFail:" + result + ",try=" + state);
            //2.间隔后重连
            SystemClock.sleep(2000);
            client.connectDevice(mac, options, responseListener);
        } else {
            //3.进入断开连接的模式
            Logger.error(("connectFail:" + result + ",try=" + state + ", disconnected"));
            callback.onConnectResult(-1, "Disconnect.try=" + state);
        }
    }

    @Override
    public int type() {
        // Fixed type code for this Transport implementation.
        return 1;
    }
}
