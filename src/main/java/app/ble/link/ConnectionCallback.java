package app.ble.link;

public interface ConnectionCallback {

    /**
     * 硬件设备连接状态消息
     *
     * @param state       连接状态
     * @param statusBytes 设备返回的状态码
     * @param note        调用原因
     */
    void onStatusChanged(int state, byte[] statusBytes, String note);
}
