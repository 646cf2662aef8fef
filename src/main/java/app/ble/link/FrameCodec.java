package app.ble.link;

/**
 * 通过帧编码，还原指令的通讯协议转换器
 */
public interface FrameCodec {

    /**
     * 转换为实际发送的指令集
     */
    byte[] encode(byte[] content, boolean add7e);

    /**
     * 转换为实际响应的指令集
     */
    byte[] decode(byte[] monitorBytes);

}
