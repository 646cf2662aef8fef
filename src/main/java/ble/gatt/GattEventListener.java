/*
 * Callbacks for the events of a single GATT connection; each method carries only the event's own
 * values and status, never the BluetoothGatt handle.
 */
package ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * GATT events of one connection, without the BluetoothGatt argument.
 */
public interface GattEventListener {

    void onConnectionStateChange(int status, int newState);

    void onServicesDiscovered(int status);

    void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status, byte[] value);

    void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status, byte[] value);

    /**
     * Has no status argument because a changed value is reported by the remote device, not
     * returned as the result of a request.
     */
    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] value);

    void onDescriptorRead(BluetoothGattDescriptor descriptor, int status, byte[] value);

    void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status);

    void onMtuChanged(int mtu, int status);

    void onReadRemoteRssi(int rssi, int status);
}
