/*
 * Result callback delivering a BleGattProfile together with a result code.
 */
package ble.callback;

import com.inuker.bluetooth.library.model.BleGattProfile;

public interface GattProfileCallback extends ResultCallback<BleGattProfile> {
}
