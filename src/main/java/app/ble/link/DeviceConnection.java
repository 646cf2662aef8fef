/*
 * Drives one BLE device session. connectByMac hands this object to the transport as its listener,
 * and the transport's events move it from connect to a protocol probe, then to the device init
 * command, reporting status 2 when ready. Commands wait in an urgent queue, served first, and a
 * normal queue, with callbacks keyed by command text. sendNextCmd loads one command at a time,
 * encodes it with the frame codec picked from the first reply, and writes it in 20-byte chunks.
 * Each decoded reply goes through handleResponse to a callback, after which the next command is
 * loaded.
 */
package app.ble.link;

import android.os.SystemClock;

import device.BleDevice;
import app.ble.link.CommandCallback.CommandResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 设备连接
 * 管理指令队列、分包发送与响应回调
 */
public class DeviceConnection implements DeviceListener {


    public Transport transport;
    public DeviceProtocol protocol;
    public ConnectionCallback connectionCallback;
    public FrameCodec frameCodec;
    public String deviceName;    //设备名称
    public String macAddress;    //MAC地址
    public int rssi;
    public boolean fastInit; //快速初始化模式（跳过initCmd)

    /**
     * The limits of 8 urgent and 16 normal commands are enforced in enqueueCmd, not by these
     * lists.
     */
    public List<PduAddress> urgentCmds = new ArrayList(8);
    public List<PduAddress> normalCmds = new ArrayList(16);
    /**
     * Keyed by PduAddress.getText(); only commands queued with a callback appear here, and each
     * entry is removed when its command is loaded for sending.
     */
    public HashMap<String, CommandCallback> pendingCallbacks = new HashMap(24);

    /**
     * 当前等待结果的指令
     */
    public CommandCallback callback;
    /**
     * Encoded bytes of the command being written; a non-null value here or in callback marks a
     * command as in flight and blocks sendNextCmd. sendOffset is the next byte to write, or -1
     * when idle.
     */
    public byte[] sendBuffer;
    public int sendOffset = -1;
    /**
     * Taken from the command's switchData and passed to the response parser; it is cleared as soon
     * as any reply arrives.
     */
    public byte[] expectedResponse; //用于校验响应结果
    public ProgressCallback progressCallback;
    public String progressLabel;
    /**
     * Queue size captured by startSending; handleResponse derives progress from how many of these
     * commands have left the queues.
     */
    public int totalCmdCount; //总的指令数
    public int progressPercent; //当前进度百分比

    public long sendStartTime;
    public long sendStartCpuTime;

    /**
     * -1 on failure or disconnect, 1 once transport.connect accepts the address, and 2 after
     * initialization; commands are dispatched only at 1 or above.
     */
    public int connectStatus = -1;

    public DeviceConnection(DeviceProtocol protocol, ConnectionCallback cb) {
        if (cb == null) {
            throw new NullPointerException("DeviceCallback is null");
        }
        this.protocol = protocol;
        connectionCallback = cb;
    }

    /**
     * 初始化发射器
     */
    public void initTransport(BleDevice device, int rssi) {
        if (device == null) return;
        // A transport whose type is not 1 is dropped and replaced by a new BleTransport bound to
        // this device; an existing type-1 transport is kept unchanged and not rebound.
        if (transport != null && transport.type() != 1) {
            transport = null;
        }
        if (transport == null) {
            synchronized (DeviceConnection.class) {
                if (transport == null) {
                    BleTransport btran = new BleTransport();
                    btran.withClient(device);
                    transport = btran;
                }
            }
        }
        this.rssi = rssi;
    }





    @Override
    public void onConnectResult(int status, String error) {
        // On success, the probe runs first if no frame codec is known yet; otherwise init runs
        // directly. The queued command goes out through enqueueCmd if the status is already 1 or
        // more, or through setConnectStatus below.
        if (status <= 0) {
            Logger.debug("Device Connect Fail, rssi=" + rssi);
        } else if (this.frameCodec == null) {
            checkProtocol();
        } else {
            initDevice();
        }
        setConnectStatus(status, null, error);
    }

    /**
     * Besides sendNextCmd, this is the only trigger for writing the remaining 20-byte chunks of
     * the current command.
     */
    @Override
    public void onMtuChanged(int mtu) {
        sendNextChunk(); //发送之前未发送完毕的数据
    }

    @Override
    public void onConnectStatus(int status, String errInfo) {
        if (this.connectStatus == status) return;

        Logger.debug("connectStatus:" + this.connectStatus + " -> " + status);

        // Only -1 passes through setConnectStatus and reaches the connection callback; other
        // values are stored silently, without dispatching queued commands.
        if (status == -1) {
            setConnectStatus(status, null, errInfo);
        } else {
            this.connectStatus = status;
        }
    }

    @Override
    public void onDataReceived(byte[] receiveBytes) {
        if (receiveBytes == null || receiveBytes.length == 0) {
            return;
        }

        // The codec is chosen once, from the last byte of the first non-empty notification: 0xC0
        // selects start/end framing and 0x0C selects XOR framing. Any other last byte leaves it
        // null, the packet is dropped below, and the next packet tries again.
        if (frameCodec == null) {
            synchronized (this) {
                if (frameCodec == null) {
                    switch (receiveBytes[receiveBytes.length - 1]) {
                        case (byte) 0xc0:
                            frameCodec = new StartEndFrameCodec();
                            break;
                        case (byte) 0x0c:
                            frameCodec = new XorFrameCodec();
                            break;
                    }
                }
            }
        }
        Logger.debug(".<" + HexUtil.bytesToHexLog(receiveBytes));

        if (frameCodec == null) {
            Logger.error("...");
            return;
        }
        byte[] bytes = frameCodec.decode(receiveBytes);
        // Null means the codec buffered a partial frame or rejected a frame; no callback runs
        // until a full frame decodes.
        if (bytes == null) {
            return;
        }
        Logger.debug("<< " + HexUtil.bytesToHexLog(bytes));
        if (sendStartTime != 0) {
            Logger.debug("useTime:" + (System.currentTimeMillis() - this.sendStartTime) + "" + (bytes.length) + " Byte");
            sendStartTime = 0L;
            sendStartCpuTime = 0L;
        }
        handleResponse(bytes);
    }

    /// <summary>
    /// 开始发送指令列表
    /// </summary>
    public void startSending(ProgressCallback callback) {
        this.progressCallback = callback;
        synchronized (this) {
            // The count includes commands already waiting, so progress measures how many are
            // answered. Sending starts only if nothing is in flight; otherwise handleResponse for
            // the current reply continues the chain.
            totalCmdCount = urgentCmds.size() + normalCmds.size();
            progressPercent = 0;

            synchronized (this) {
                if (sendBuffer != null || this.callback != null) {  //有数据正在传送
                    Logger.debug("had cacheByte,waiting:cacheByte=" + (sendBuffer != null) + ",callback=" + (this.callback != null) + " : " + urgentCmds.size() + "-" + normalCmds.size());
                } else { //发送
                    sendNextCmd();
                }
            }
        }

    }

    public final void checkProtocol() {
        Logger.debug("checkProtocol:iProtocol=" + frameCodec);
        CommandCallback back = new CommandCallback() {
            @Override
            public void onResult(CommandResult result) {
                if (result == null) {
                    disconnectTransport();
                    reportStatus(DeviceConnection.this, -1, null, "ProtocolFail:result=null");
                } else if (result.resultCode > 0) {
                    initAfterProtocol(DeviceConnection.this);
                } else {
                    Logger.error("!!checkProtocol Fail:" + result);
                    disconnectTransport();
                    reportStatus(DeviceConnection.this, -1, result.statusBytes, "ProtocolFail");
                }
            }
        };
        // Urgent probe whose reply must end in the given two bytes. Only a positive resultCode
        // proceeds to initDevice; a mismatch, or a null result from a full queue, disconnects and
        // reports -1.
        enqueueCmd(PduAddress.fromBytesPair(new byte[]{0x13, (byte) 0x94}, new byte[]{(byte) 0x90, 0x00}), back, true);
    }

    public static void reportStatus(DeviceConnection deviceC, int status, byte[] statusbyte, String error) {
        deviceC.setConnectStatus(status, statusbyte, error);
    }

    public static void initAfterProtocol(DeviceConnection deviceC) {
        deviceC.initDevice();
    }

    public boolean connectByMac(String macAddress) {
        if (macAddress == null) {
            throw new NullPointerException("MacAddress is null");
        }
        if (this.transport != null) {
            // Status 1 is set as soon as connect accepts the address; any failure, including a
            // missing transport, leaves -1.
            if (this.transport.connect(macAddress, this)) {
                this.macAddress = macAddress;
                this.connectStatus = 1;
                return true;
            }
        }
        this.connectStatus = -1;
        return false;
    }

    public void disconnectTransport() {
        if (this.transport != null) {
            this.transport.disconnect();
        }
    }

    public synchronized boolean sendNextCmd() {
        // Refuses while a command is still being written or still awaits its callback, so only one
        // command is in flight.
        if (sendBuffer != null || callback != null) {
            Logger.error("getNextCmd with cmd sending: cacheByte=" + (sendBuffer != null) + ",callback=" + (callback != null));
            return false;
        }
        PduAddress cmd = null;
        if (urgentCmds.size() > 0) { //优先发送紧急命令
            cmd = urgentCmds.remove(0);
        } else if (normalCmds.size() > 0) {
            cmd = normalCmds.remove(0);
        } else {
            sendOffset = -1;
            sendBuffer = null;
        }
        // Skips empty commands, preferring the urgent queue, until a non-empty one is found or
        // both queues are empty.
        while ((cmd == null || cmd.isEmpty())
                && (urgentCmds.size() > 0 || normalCmds.size() > 0)) {
            if (urgentCmds.size() > 0) { //优先发送紧急命令
                cmd = urgentCmds.remove(0);
            } else if (normalCmds.size() > 0) {
                cmd = normalCmds.remove(0);
            } else {
                sendOffset = -1;
                sendBuffer = null;
            }
        }
        if (cmd != null && !cmd.isEmpty()) {
            expectedResponse = cmd.switchData;
            sendOffset = 0;
            // The callback leaves the map here, so the same command text can be queued again with
            // a new callback while this one waits.
            callback = pendingCallbacks.remove(cmd.getText());
            if (frameCodec != null) {
                sendBuffer = frameCodec.encode(cmd.data, cmd.strict);
            } else {
                sendBuffer = cmd.data;
            }
            Logger.debug("loadNextCmd " + HexUtil.bytesToHexLog(sendBuffer) + "," + HexUtil.bytesToHexLog(expectedResponse));
            sendStartTime = System.currentTimeMillis();
            sendStartCpuTime = SystemClock.currentThreadTimeMillis();
            // Writes only the first chunk; sendBuffer stays set until a later call passes the end,
            // so a loaded command returns true.
            sendNextChunk();
        }
        Logger.debug("cacheSize :" + urgentCmds.size() + "-" + normalCmds.size());
        return sendBuffer != null;
    }

    public final void initDevice() {
        // Fast mode skips the protocol init command and only reads the device name, so status 2 is
        // not reported from here.
        if (fastInit) {
            readDeviceName();
            return;
        }
        // Without a protocol there is no init command, so the device is declared ready (2) at
        // once.
        if (protocol == null) {
            Logger.debug("iCmd is null");
            setConnectStatus(2, null, "Connect.noInitCmd");
            return;
        }
        Logger.debug("Device.init");
        enqueueCmd(protocol.createInitCmd(), new CommandCallback() {
            @Override
            public void onResult(CommandResult result) {
                if (result == null || !result.isSuccess()) {
                    Logger.error("!!initDevice Fail:");
                    transport.disconnect();
                    if (connectionCallback != null) {
                        reportStatus(DeviceConnection.this, -1, result != null ? result.statusBytes : null, "Disconnect.InitCmdFail");
                    }
                } else {
                    // The response payload before the status bytes is what the connection callback
                    // receives as statusBytes.
                    reportStatus(DeviceConnection.this, 2, result.prefixData, null);
                }
            }
        }, true);
    }

    public final void readDeviceName() {
        PduAddress address = PduAddress.parse("", true);
        enqueueCmd(address, new CommandCallback() {
            @Override
            public void onResult(CommandResult result) {
                Logger.debug("<<" + result);
                // The response is only logged; the stored bytes come from deviceName's hex text,
                // and hexToBytes yields null when deviceName is null or not hex.
                byte[] bytes = HexUtil.hexToBytes("" + deviceName);
                DeviceNameStore.store(bytes);
            }
        }, false);
    }

    public int getConnectStatus() {
        return connectStatus;
    }

    public final void setConnectStatus(int connectStatus, byte[] statusByte, String error) {
        // A repeated status is ignored, so neither the callback nor queued commands are triggered
        // twice.
        if (this.connectStatus == connectStatus) return;
        this.connectStatus = connectStatus;

        if (connectionCallback != null) {
            connectionCallback.onStatusChanged(connectStatus, statusByte, error);
        } else {
            Logger.error("notifyDeciceConnectStatus err:callback is null");
        }

        if (connectStatus >= 1) //已连接情况下才发送数据
        {
            synchronized (this) {
                sendNextCmd(); //发送下一个命令
            }
        }
    }

    public void handleResponse(byte[] bytes) {
        if (callback == null && progressCallback == null) {
            Logger.debug("-----------some err happend callback is null");
            SystemClock.sleep(10);
        }
        CommandResult result;
        if (protocol != null) {
            // expectedResponse still holds the tail of the command just sent; it is cleared right
            // after, so a later reply is not checked against it.
            result = protocol.parseResponse(bytes, expectedResponse);
        } else {
            result = new CommandResult(bytes, expectedResponse);
        }
        expectedResponse = null; //收到数据了，不需要再等指令返回了。
        Logger.debug("#>> " + (callback != null ? "" : "") + (progressCallback != null ? "" : "") + result);
        // A per-command callback takes precedence and is consumed; the progress callback only sees
        // replies to commands queued without one.
        if (callback != null) {
            callback.onResult(result);
            callback = null;
        } else if (progressCallback != null) {
            int totalCount = this.urgentCmds.size() + this.normalCmds.size();
            if (this.totalCmdCount == 0) { //直接完成
                progressCallback.onResult(result);
                progressCallback = null;
            } else {
                // With totalCmdCount 4 and 3 still queued, this gives (4-3)*100/4 = 25. Unchanged
                // percentages are not reported, and at 100 the result is delivered and the
                // progress callback dropped.
                int percent = (this.totalCmdCount - totalCount) * 100 / this.totalCmdCount;
                if (progressPercent != percent) { //进度没有改变不通知
                    progressPercent = percent;
                    progressCallback.onProgress(percent, progressLabel, HexUtil.bytesToHexLog(bytes));
                    if (progressPercent == 100) {
                        progressCallback.onResult(result);
                        progressCallback = null;
                    }
                }
            }
        } else {
            Logger.error("callback is null");
        }
        progressLabel = null;

        // Clearing the buffer releases the in-flight block, so the next queued command goes out at
        // once.
        sendBuffer = null;
        sendNextCmd();
    }

    /**
     * 发出数据，多于20字节要分次发出
     */
    public final void sendNextChunk() {
        if (sendBuffer != null && sendOffset < sendBuffer.length) {
            // Each call writes the next slice of at most 20 bytes and advances by 20, so a 45-byte
            // buffer goes out as 20, 20 and 5. The call after the last slice clears the buffer.
            int length = Math.min(sendBuffer.length - sendOffset, 20);
            byte[] chunk = Arrays.copyOfRange(sendBuffer, sendOffset, sendOffset + length);
            sendOffset += 20;
            transport.write(chunk);
            return;
        }
        if (sendBuffer != null) { //数据发送完毕
            Logger.debug(">>" + HexUtil.bytesToHexLog(sendBuffer) + "("
                    + (SystemClock.currentThreadTimeMillis() - this.sendStartCpuTime) + "ms),useTime="
                    + (System.currentTimeMillis() - this.sendStartTime) + "" + (sendBuffer.length - 2) + " Byte");
        }
        sendBuffer = null;
        sendOffset = -1;

    }

    /**
     * Drops everything queued or in flight without invoking any callback; expectedResponse and the
     * frame codec are left as they are.
     */
    public void clearQueues() {
        sendBuffer = null;
        sendOffset = -1;
        callback = null;
        progressCallback = null;
        urgentCmds.clear();
        normalCmds.clear();
        pendingCallbacks.clear();
    }

    public boolean enqueueCmd(PduAddress address, CommandCallback callback, boolean urgent) {
        if (address == null) {
            throw new NullPointerException("");
        }
        String cmdHex = address.getText();
        // Duplicates are detected only through the callback map, so a command queued without a
        // callback is never seen as a duplicate. A duplicate returns true without being queued
        // again.
        if (pendingCallbacks.containsKey(cmdHex)) {
            Logger.debug("cmdHex already inCache,cache.size=" + urgentCmds.size() + "-" + normalCmds.size());
            return true;
        }
        if (urgent) {
            // A full queue answers the callback at once with null.
            if (urgentCmds.size() >= 8) {
                Logger.debug("cache size is full");
                if (callback != null) callback.onResult(null);
                return false;
            }
            urgentCmds.add(address);
            if (callback != null) pendingCallbacks.put(cmdHex, callback);
        } else {
            if (normalCmds.size() >= 16) {
                Logger.debug("cache size is full");
                if (callback != null) callback.onResult(null);
                return false;
            }
            normalCmds.add(address);
            if (callback != null) pendingCallbacks.put(cmdHex, callback);
        }
        // A command queued while not connected stays in its queue and returns false;
        // setConnectStatus sends it once the status reaches 1 or more.
        if (transport == null || connectStatus < 1) {
            if (transport == null) Logger.error("iTranfer is not init");
            else Logger.error("iTranfer is not connected");
            return false;
        }
        synchronized (this) {
            sendNextCmd();
        }
        return true;
    }


}
