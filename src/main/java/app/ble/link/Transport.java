package app.ble.link;

/**
 * 发送组
 */
public interface Transport {

    /**
     * 写入数据
     */
    public void write(byte[] data);

    /**
     * 连接目标设备
     * @param key 目标设备的MAC地址
     */
    public boolean connect(String key, DeviceListener listener);
    
    public void disconnect();

    public int type();
}
