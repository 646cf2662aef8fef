/*
 * Status callback that also receives notified bytes by service and characteristic.
 */
package ble.callback;

import java.util.UUID;

public interface GattDataCallback extends StatusCallback {

    void onNotifyData(UUID service, UUID character, byte[] value);
}
