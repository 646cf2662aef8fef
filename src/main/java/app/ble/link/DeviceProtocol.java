package app.ble.link;

public interface DeviceProtocol {

    /**
     * 构建设备初始化指令
     * @return 初始化指令
     */
    PduAddress createInitCmd();
    
    /**
     * 分析响应命令是否出错
     * @param cmdResponse 设备返回的数据
     * @param cmdRequest 期望的响应数据
     * @return CommandCallback.CommandResult
     */
    CommandCallback.CommandResult parseResponse(byte[] cmdResponse, byte[] cmdRequest);
    
}
