package app.ble.link;

/**
 * 设备名称
 * Keeps the last device name read from a device.
 */
public class DeviceNameStore {

    public static byte[] lastName;

    public static void store(byte[] name) {
        lastName = name;
    }
}
