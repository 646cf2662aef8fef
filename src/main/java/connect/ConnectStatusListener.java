package connect;

/**
 * Hears the link state of one device address: 0x10 connected, 0x20 disconnected.
 */
public interface ConnectStatusListener {

    void onConnectStatus(String macAddress, int status);
}
