package device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.ble.link.ScanListener;
import ble.callback.GattDataCallback;
import ble.callback.GattProfileCallback;
import callback.WriteCallback;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import connect.ConnectStatusListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * 蓝牙设备
 * BLE scanning and one GATT link per address on Android's Bluetooth LE API. Every result is
 * delivered on the main thread. Link states: 0 disconnected, 1 connecting, 2 connected.
 */
public class BleDevice {

    public static final int STATUS_CONNECTED = 0x10;
    public static final int STATUS_DISCONNECTED = 0x20;

    //Client Characteristic Configuration
    public static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public Context context;
    public BluetoothAdapter adapter;
    public Handler handler = new Handler(Looper.getMainLooper());
    public HashMap<String, Link> links = new HashMap<>(4);

    public BluetoothLeScanner scanner;
    public ScanListener scanListener;
    public ScanCallback scanCallback;
    public Runnable scanEnd;

    public BleDevice(Context context) {
        this.context = context;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager != null ? manager.getAdapter() : null;
    }

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public int getConnectStatus(String mac) {
        Link link = links.get(mac);
        return link == null ? 0 : link.state;
    }

    public void registerConnectStatus(String mac, ConnectStatusListener listener) {
        link(mac).statusListener = listener;
    }

    public void unregisterConnectStatus(String mac) {
        Link link = links.get(mac);
        if (link != null) link.statusListener = null;
    }

    public void unregisterNotify(String mac) {
        Link link = links.get(mac);
        if (link != null) link.notifyCallback = null;
    }

    /**
     * 0 drops the link: the connection is closed without further callbacks.
     */
    public void setConnectState(String mac, int state) {
        Link link = links.get(mac);
        if (link == null || state != 0) return;
        cancelTimeout(link);
        link.profileCallback = null;
        closeGatt(link);
    }

    public void connectDevice(String mac, BleConnectOptions options, GattProfileCallback callback) {
        Link link = link(mac);
        link.options = options;
        link.profileCallback = callback;
        link.connectTries = 0;
        link.discoverTries = 0;
        openGatt(link);
    }

    public void enableNotify(String mac, UUID service, UUID character, GattDataCallback callback) {
        Link link = links.get(mac);
        BluetoothGattCharacteristic chr = link == null ? null : characteristic(link, service, character);
        BluetoothGattDescriptor descriptor = chr == null ? null : chr.getDescriptor(CCC_UUID);
        link = link != null ? link : link(mac);
        link.notifyCallback = callback;
        link.enableCallback = callback;
        if (descriptor == null || !link.gatt.setCharacteristicNotification(chr, true)) {
            finishEnable(link, -1);
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!link.gatt.writeDescriptor(descriptor)) finishEnable(link, -1);
    }

    public void writeData(String mac, UUID service, UUID character, byte[] data, WriteCallback callback) {
        Link link = links.get(mac);
        BluetoothGattCharacteristic chr = link == null ? null : characteristic(link, service, character);
        if (chr == null) {
            if (callback != null) callback.onWriteResult(-1);
            return;
        }
        link.writeCallback = callback;
        chr.setValue(data);
        if (!link.gatt.writeCharacteristic(chr)) finishWrite(link, -1);
    }

    /**
     * Scans for the request's duration. A search that runs its length ends with onSearchStopped,
     * one ended by stopSearch with onSearchCanceled.
     */
    public void search(SearchRequest request, final ScanListener listener) {
        stopSearch();
        scanListener = listener;
        scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (scanListener != listener || listener == null) return;
                String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
                listener.onDeviceFound(new SearchResult(result.getDevice(), result.getRssi(), name));
            }
        };
        scanEnd = new Runnable() {
            @Override
            public void run() {
                ScanListener ended = endScan();
                if (ended != null) ended.onSearchStopped();
            }
        };
        if (listener != null) listener.onSearchStarted();
        if (scanner != null) scanner.startScan(scanCallback);
        handler.postDelayed(scanEnd, request.getDuration());
    }

    public void stopSearch() {
        ScanListener canceled = endScan();
        if (canceled != null) canceled.onSearchCanceled();
    }

    public final ScanListener endScan() {
        if (scanEnd == null) return null;
        handler.removeCallbacks(scanEnd);
        if (scanner != null) scanner.stopScan(scanCallback);
        ScanListener listener = scanListener;
        scanEnd = null;
        scanner = null;
        scanCallback = null;
        scanListener = null;
        return listener;
    }

    public final Link link(String mac) {
        Link link = links.get(mac);
        if (link == null) {
            link = new Link(mac);
            links.put(mac, link);
        }
        return link;
    }

    public final BluetoothGattCharacteristic characteristic(Link link, UUID service, UUID character) {
        if (link.gatt == null || link.state != 2) return null;
        BluetoothGattService svc = link.gatt.getService(service);
        return svc == null ? null : svc.getCharacteristic(character);
    }

    public final void openGatt(final Link link) {
        closeGatt(link);
        if (!isEnabled()) {
            finishConnect(link, -5, null);
            return;
        }
        BluetoothDevice device = adapter.getRemoteDevice(link.mac);
        link.state = 1;
        link.gatt = device.connectGatt(context, false, link.gattCallback);
        startTimeout(link, link.options.getConnectTimeout(), new Runnable() {
            @Override
            public void run() {
                connectFailed(link, -7);
            }
        });
    }

    public final void closeGatt(Link link) {
        if (link.gatt != null) {
            link.gatt.disconnect();
            link.gatt.close();
            link.gatt = null;
        }
        link.state = 0;
    }

    public final void connectFailed(Link link, int code) {
        cancelTimeout(link);
        closeGatt(link);
        if (link.options != null && link.connectTries++ < link.options.getConnectRetry()) {
            openGatt(link);
        } else {
            finishConnect(link, code, null);
        }
    }

    public final void discoverServices(final Link link) {
        startTimeout(link, link.options.getServiceDiscoverTimeout(), new Runnable() {
            @Override
            public void run() {
                discoverFailed(link, -7);
            }
        });
        if (!link.gatt.discoverServices()) discoverFailed(link, -1);
    }

    public final void discoverFailed(Link link, int code) {
        cancelTimeout(link);
        if (link.gatt != null && link.discoverTries++ < link.options.getServiceDiscoverRetry()) {
            discoverServices(link);
        } else {
            finishConnect(link, code, null);
        }
    }

    public final void finishConnect(Link link, int code, BleGattProfile profile) {
        GattProfileCallback callback = link.profileCallback;
        link.profileCallback = null;
        if (callback != null) callback.onResult(code, profile);
    }

    public final void finishEnable(Link link, int code) {
        GattDataCallback callback = link.enableCallback;
        link.enableCallback = null;
        if (callback != null) callback.onStatus(code);
    }

    public final void finishWrite(Link link, int code) {
        WriteCallback callback = link.writeCallback;
        link.writeCallback = null;
        if (callback != null) callback.onWriteResult(code);
    }

    public final void startTimeout(Link link, int millis, Runnable task) {
        cancelTimeout(link);
        link.timeout = task;
        handler.postDelayed(task, millis);
    }

    public final void cancelTimeout(Link link) {
        if (link.timeout != null) handler.removeCallbacks(link.timeout);
        link.timeout = null;
    }

    public final void onConnectionState(Link link, BluetoothGatt gatt, int status, int newState) {
        if (gatt != link.gatt) return;
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            cancelTimeout(link);
            link.state = 2;
            if (link.statusListener != null) link.statusListener.onConnectStatus(link.mac, STATUS_CONNECTED);
            discoverServices(link);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            boolean wasConnected = link.state == 2;
            boolean connecting = link.profileCallback != null;
            cancelTimeout(link);
            closeGatt(link);
            if (wasConnected && link.statusListener != null) {
                link.statusListener.onConnectStatus(link.mac, STATUS_DISCONNECTED);
            }
            if (connecting) connectFailed(link, -1);
        }
    }

    public final void onServicesDiscovered(Link link, BluetoothGatt gatt, int status) {
        if (gatt != link.gatt) return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            discoverFailed(link, -1);
            return;
        }
        cancelTimeout(link);
        List<BleGattService> services = new ArrayList<>();
        for (BluetoothGattService svc : gatt.getServices()) {
            List<UUID> characters = new ArrayList<>();
            for (BluetoothGattCharacteristic chr : svc.getCharacteristics()) {
                characters.add(chr.getUuid());
            }
            services.add(new BleGattService(svc.getUuid(), characters));
        }
        finishConnect(link, 0, new BleGattProfile(services));
    }

    /**
     * One address: its GATT connection and the callbacks waiting on it.
     */
    public class Link {
        public String mac;
        public int state;
        public BluetoothGatt gatt;
        public BleConnectOptions options;
        public int connectTries;
        public int discoverTries;
        public Runnable timeout;
        public ConnectStatusListener statusListener;
        public GattProfileCallback profileCallback;
        public GattDataCallback enableCallback;
        public GattDataCallback notifyCallback;
        public WriteCallback writeCallback;

        public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onConnectionState(Link.this, gatt, status, newState);
                    }
                });
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        BleDevice.this.onServicesDiscovered(Link.this, gatt, status);
                    }
                });
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishEnable(Link.this, status == BluetoothGatt.GATT_SUCCESS ? 0 : -1);
                    }
                });
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishWrite(Link.this, status == BluetoothGatt.GATT_SUCCESS ? 0 : -1);
                    }
                });
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
                final byte[] value = characteristic.getValue();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        GattDataCallback callback = notifyCallback;
                        if (callback != null) {
                            callback.onNotifyData(characteristic.getService().getUuid(), characteristic.getUuid(), value);
                        }
                    }
                });
            }
        };

        public Link(String mac) {
            this.mac = mac;
        }
    }
}
