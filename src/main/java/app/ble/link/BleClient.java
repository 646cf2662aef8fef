/*
 * Keeps one process-wide client that maps formatted MAC addresses to DeviceConnection objects and
 * passes connection, scanning and command calls through a shared BleDevice. connect creates and
 * stores one connection per address, or reuses the stored one. sendApdu, appendCache, setCallback,
 * addProgressCallback, resetDevice and getQueueSize each look the connection up by formatMac of
 * their argument, so connect must run first or they report failure. The connections map and both
 * frame codecs are static and shared by all instances; connect and releaseAll lock the map, the
 * other lookups read it without locking. Static helpers turn RSSI into a rough distance and
 * unescape incoming frames.
 */
package app.ble.link;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import device.BleDevice;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class BleClient {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    public static volatile BleClient instance;
    //两种设备的Frame 编码方式
    public static StartEndFrameCodec codecA;
    /**
     * Created lazily by decodeFrame rather than here, so both stay null until the first frame is
     * decoded.
     */
    public static XorFrameCodec codecB;
    //数据解析器
    public DeviceProtocol handler = new PduCodec();
    //设备连接表，key 为格式化后的 mac
    public static HashMap<String, DeviceConnection> connections = new HashMap<>(4);
    //蓝牙设备传输层抽象
    public BleDevice client;

    /**
     * Each instance gets its own BleDevice; getInstance passes the application context.
     */
    public BleClient(Context context) {
        this.client = new BleDevice(context);
    }

    /**
     * Static accessor used by the anonymous scan listener in startSearch to reach the outer
     * instance's BleDevice.
     */
    public static BleDevice getClient(BleClient client) {
        return client.client;
    }

    /**
     * 根据信号强度计算距离
     *
     * @param rssi 信号强度
     * @return 距离
     */
    public static double rssiToDistance(int rssi) {
        //无法测定，或者极远,距离为-1表示失败
        if (rssi == 0 || rssi == -1) return -1.0;
        // Worked example: rssi -66 gives abs 66, power (66-96)/30 = -1.0, result 10^-1 = 0.1; rssi
        // -96 gives 1.0 and rssi -126 gives 10.0, so every 30 dB step multiplies the distance by
        // ten.
        int iRssi = Math.abs(rssi);
        double power = (iRssi - 96) / 30.0;
        return Math.pow(10.0, power);
    }

    //按帧首尾标记还原帧数据
    public static byte[] decodeFrame(byte[] data) {
        // Both codecs are created before the length check, so even a null or one-byte input sets
        // them up; those inputs come back unchanged.
        if (codecA == null) codecA = new StartEndFrameCodec();
        if (codecB == null) codecB = new XorFrameCodec();

        // A frame needs at least a start and an end byte; -64 is the signed Java byte value of
        // 0xC0.
        if (data != null && data.length >= 2) {
            int size = data.length - 1;
            //判断：数据Frame 格式
            if (data[0] == -64) {
                //都以c0开始
                if (data[size] == -64) {//结尾为c0
                    // Only a 0xC0 start with a matching 0xC0 or 0x0C end is unescaped; any other
                    // array, including null, is returned as the same reference.
                    data = codecA.unescape(data);
                } else if (data[size] == 12) {//结尾为0c
                    data = codecB.unescape(data);
                }
            }
        }
        return data;
    }

    /**
     * Inserts colons into a bare hex MAC; input whose third character is already ':' is returned
     * as is. Null or fewer than six characters returns null, which callers treat as an invalid
     * address.
     */
    public static String formatMac(String address) {
        if (address == null || address.length() < 6) return null;
        String ff = address;
        if (ff.charAt(2) != ':') {
            StringBuffer buffer = new StringBuffer(ff);
            buffer.ensureCapacity(ff.length() + 5);
            // Inserting from the end backwards keeps the earlier offsets valid: "AABBCCDDEEFF"
            // gets ':' at 10, 8, 6, 4 and 2, giving "AA:BB:CC:DD:EE:FF".
            for (int i = buffer.length() - 2; i > 0; i = i - 2) {
                buffer.insert(i, ":");
            }
            ff = buffer.toString();
        }
        return ff;
    }

    /**
     * 获取单例，内部使用 ApplicationContext
     *
     * @param context context
     * @return 单例
     */
    public static BleClient getInstance(Context context) {
        // A null context is rejected even after the instance already exists.
        if (context == null) throw new NullPointerException("Context is null)");

        if (instance == null) {
            synchronized (BleClient.class) {
                if (instance == null)
                    instance = new BleClient(context.getApplicationContext());
            }
        }
        return instance;
    }

    /**
     * 根据地址连接设备
     *
     * @param macAddress：设备mac
     * @param timeout：超时时间
     */
    public void connect(String macAddress, int timeout, ConnectionCallback callback) {
        // Bluetooth off or an unformattable address is reported through the callback with status
        // -1 and a short reason, and no connection is stored.
        if (macAddress == null) throw new NullPointerException("MacAddress is null");
        if (!isBluetoothEnabled()) {
            Logger.error("connectFail:Bluetooth is not opened");
            if (callback != null)
                callback.onStatusChanged(-1, null, "BT.Close");
            return;
        }
        String address = formatMac(macAddress);
        if (address == null) {
            Logger.error("macAddress off-specification:" + macAddress);
            if (callback != null)
                callback.onStatusChanged(-1, null, "Err.Mac=" + macAddress);
            return;
        }

        // Locked lookup first; on a miss it is repeated under the lock so that only one
        // DeviceConnection is ever stored per formatted address.
        DeviceConnection dc;
        synchronized (connections) {
            dc = connections.get(address);
        }
        if (dc == null) {
            //双重判断
            synchronized (connections) {
                dc = connections.get(address);
                if (dc == null) {
                    // The first caller's callback and this instance's handler are bound to the new
                    // connection; the timeout is used only here, when the transport is set up.
                    dc = new DeviceConnection(handler, callback);
                    dc.initTransport(this.client, timeout);
                    connections.put(address, dc);
                }
                // Runs under the lock both for a new connection and for one another thread stored
                // between the two lookups.
                dc.connectByMac(address);
            }
        } else {
            //直接重连，之前有可能设置了 monitor
            int status = dc.getConnectStatus();
            // The stored connection's callback is replaced by this caller's, and the caller is
            // told the current status at once.
            dc.connectionCallback = callback;
            if (callback != null) callback.onStatusChanged(status, null, null);
            //不是连上的状态。。才需要进入实际的连接
            if (status <= 0)
                dc.connectByMac(address);
        }
    }

    /**
     * 获取某个设备的命令消息队列长度
     *
     * @param mac 设备mac 地址
     * @return 队列长度，没有对应连接时为 -1
     */
    public int getQueueSize(String mac) {
        // Returns -1 when no connection is stored; a null or too-short mac also yields -1 because
        // formatMac returns null and nothing is stored under a null key.
        DeviceConnection dc = connections.get(formatMac(mac));
        if (dc != null)
            return dc.urgentCmds.size() + dc.normalCmds.size();
        return -1;
    }

    /**
     * 判断蓝牙是否打开
     */
    public boolean isBluetoothEnabled() {
        // Every connect, scan and readiness check goes through this, and isDeviceReady drops all
        // connections when it returns false.
        return client.isEnabled();
    }

    /**
     * 设备是否可以正常连接通信
     * 1. 未打开蓝牙：释放所有设备连接
     * 2. 匹配Connection：1）清理 2）释放
     *
     * @return 是否连接正常
     */
    public boolean isDeviceReady(String address) {
        if (address == null) return false;
        if (!isBluetoothEnabled()) {
            releaseAll();
            return false;
        }
        String mac = BleClient.formatMac(address);
        int status = client.getConnectStatus(mac);
        // The device layer counts as connected on status 1 or 2, but that alone is not enough: the
        // stored DeviceConnection must also report at least 1.
        boolean conn = status == 2
                || status == 1;
        if (conn) {
            DeviceConnection dc = connections.get(mac);
            if (dc == null) {
                // With no stored connection, the device layer's listeners are removed and its
                // state forced to 0, so later reads of its status do not report a connection.
                client.unregisterConnectStatus(mac);
                client.unregisterNotify(mac);
                client.setConnectState(mac, 0);
                conn = false;
            } else {
                // A stored connection below 1 counts as not ready, and its device-layer
                // registrations are removed in the same way.
                conn = dc.getConnectStatus() >= 1;
                if (!conn) {
                    client.unregisterConnectStatus(mac);
                    client.unregisterNotify(mac);
                    client.setConnectState(mac, 0);
                }
            }
        }
        return conn;
    }

    /**
     * 释放所有连接
     */
    public void releaseAll() {
        // Clearing after the loop, not inside it, avoids modifying the key set while it is being
        // iterated.
        synchronized (connections) {
            Set<String> keys = connections.keySet();
            for (String key : keys) {
                client.unregisterConnectStatus(key);
                client.unregisterNotify(key);
                client.setConnectState(key, 0);
                Logger.error("release:" + key);
            }
            connections.clear();
        }
    }

    /**
     * Only empties the command queues; the connection stays stored and its link is not touched.
     * Unknown addresses are ignored.
     */
    public void resetDevice(String address) {
        if (address == null) throw new NullPointerException("MacAddress is null)");
        String mac = formatMac(address);
        DeviceConnection dc = connections.get(mac);
        if (dc == null) return;
        dc.clearQueues();
        Logger.debug("Device reset");
    }

    /**
     * 开启搜索 ,根据响应来获取设备Mac
     */
    public void startSearch(final ScanListener listener) {
        // Scans in two phases: a 2000 ms BLE scan through a wrapper that forwards each result,
        // then a 13000 ms scan started when the first one stops.
        SearchRequest.Builder builder = new SearchRequest.Builder();
        builder.searchBluetoothLeDevice(2000);
        SearchRequest request = builder.build();
        client.search(request, new ScanListener() {
            // Reset on start and set on each result, but only written to the log when the first
            // phase stops.
            public boolean hasAnyDevice = false;

            @Override
            public void onDeviceFound(SearchResult device) {
                hasAnyDevice = true;
                if (listener != null)
                    listener.onDeviceFound(device);
                else
                    Logger.error("inFoundDevice: but response is null");
            }

            @Override
            public void onSearchStopped() {
                Logger.debug("onSearchStop(2000): hasAnyDevice=" + hasAnyDevice);
                getClient(BleClient.this).stopSearch();
                //首轮扫描结束后，用外部 listener 再扫描一轮
                SearchRequest.Builder builder = new SearchRequest.Builder();
                builder.searchBluetoothLeDevice(13000);
                SearchRequest request = builder.build();
                // The second phase is given the caller's listener directly, so its stop does not
                // start a third scan.
                SystemClock.sleep(200);
                Logger.debug("reSearch");
                getClient(BleClient.this).search(request, listener);
            }

            @Override
            public void onSearchStarted() {
                hasAnyDevice = false;
            }

            @Override
            public void onSearchCanceled() {
            }
        });
    }

    /**
     * 设置设备的连接回调
     *
     * @param address：设备mac
     * @return 是否存在对应连接
     */
    public boolean setCallback(String address, ConnectionCallback callback) {
        // Replacing the callback here does not report the current status, unlike the reuse path in
        // connect.
        if (address == null) throw new NullPointerException("MacAddress is null");
        DeviceConnection dc = connections.get(formatMac(address));
        if (dc != null) {
            dc.connectionCallback = callback;
            return true;
        }
        return false;
    }

    public void addProgressCallback(final String address, ProgressCallback callback) {
        if (address == null) throw new NullPointerException("MacAddress is null");
        DeviceConnection dcControl = connections.get(formatMac(address));
        if (dcControl == null) {
            Logger.error("dcControl is null:" + address + ",size=" + connections.size());
            return;
        }
        // The progress callback goes to startSending on the connection; with no connection it is
        // only logged and dropped.
        dcControl.startSending(callback);
        Logger.debug("added progressCallback:" + (callback != null));
    }

    /**
     * 停止扫描
     */
    public void stopScan() {
        client.stopSearch();
        // Blocks the calling thread for 800 ms after stopping the scan.
        SystemClock.sleep(800);
    }

    /**
     * 将APDU命令发送到设备
     *
     * @param macAddress：设备mac
     * @param apdu：命令 apdu
     * @param callback：通知回调接口
     */
    public boolean sendApdu(@NonNull String macAddress, @NonNull PduAddress apdu, CommandCallback callback) {
        if (macAddress == null) throw new NullPointerException("MacAddress is null");
        // A null APDU is reported as a null result through the callback instead of an exception.
        if (apdu == null) {
            if (callback != null) callback.onResult(null);
            return false;
        }
        return sendApduInternal(macAddress, apdu, callback, false);
    }

    /**
     * The api flag is passed unchanged to enqueueCmd, and its return value becomes the result; a
     * missing client, empty address or unknown connection reports a null result and returns false.
     */
    public boolean sendApduInternal(String macAddress, PduAddress apdu, CommandCallback callback, boolean api) {
        if (macAddress == null) throw new NullPointerException("MacAddress is null");
        if (apdu == null) throw new NullPointerException("APDU is null");
        if (client == null || TextUtils.isEmpty(macAddress) || apdu == null) {
            if (callback != null) callback.onResult(null);
            return false;
        }
        DeviceConnection dcControl = connections.get(formatMac(macAddress));
        if (dcControl == null) {
            if (callback != null) callback.onResult(null);
            return false;
        }
        return dcControl.enqueueCmd(apdu, callback, api);
    }

    /**
     * Adds the whole list to the urgent queue without enqueueCmd, so no callback is attached to
     * these commands; a null or empty list, or an unknown address, returns false.
     */
    public boolean appendCache(String address, List<PduAddress> caches) {
        if (caches == null || caches.size() <= 0) return false;
        DeviceConnection dcControl = connections.get(formatMac(address));
        if (dcControl == null) return false;
        Logger.debug("hex." + caches.size() + " addToCacheList");
        dcControl.urgentCmds.addAll(caches);
        return true;
    }

}
