package app.ble.link;

/**
 * 执行结果回调函数接口，支持过程回馈
 */
public interface ProgressCallback extends CommandCallback {

    /**
     * 执行进行中
     * @param percent 进度百分比
     * @param title 标签
     * @param message 收到数据的十六进制
     */
    void onProgress(int percent, String title, String message);
}
