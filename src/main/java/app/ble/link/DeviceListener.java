/*
 * Receives a transport's events (connect result, MTU change, connection status and raw incoming
 * bytes), as DeviceConnection does.
 */
package app.ble.link;

public interface DeviceListener {

    /**
     * 处理连接结果
     */
    void onConnectResult(int code, String errorInfo);

    /**
     * MTU 变更
     */
    void onMtuChanged(int newMtuSize);

    /**
     * 连接状态变更
     */
    void onConnectStatus(int connectState, String errorInfo);

    /**
     * 接收到数据变更
     */
    void onDataReceived(byte[] receiveBytes);
}
