/*
 * Stores one card-write order in the "sim_cmd" table, keyed by order code. Each order holds the
 * target card, the hardware MAC, operator data, the write command and its progress flags. The
 * command text may hold several commands joined by commas or newlines. isMulitData caches whether
 * a comma is present, and setData clears that cache. writeFlag tracks the write from not started
 * (-1) through started (0) to confirmed (1) or retry (2); isNeedPullOperator reads it, and
 * needReload reads the creation time.
 */
package app.model;

import android.text.TextUtils;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import app.util.TextHelper;

@Table(name = "sim_cmd")
public class SimCommand {
    /**
     * 写卡成功状态标记
     */
    public static final int OK = 1;

    /**
     * 一天的毫秒数
     */
    public static final long D24 = 60L * 60 * 1000 * 24;

    /**
     * 卡号
     */
    @Column(name = "card")
    public String cardNum;
    /**
     * 写卡命令
     */
    @Column(name = "data")
    public String data;
    /**
     * 硬件MAC地址
     */
    @Column(name = "mac")
    public String mac;
    /**
     * 当前订单的运营商ID
     */
    @Column(name = "operator_id")
    public String operatorId;
    /**
     * 当前订单的运营商参数值编号
     */
    @Column(name = "operator_index")
    public String operatorIndex;
    /**
     * 卡片顺序编号
     */
    @Column(name = "number_id")
    public long id;
    /**
     * 流水号
     */
    @Column(name = "id", isId = true)
    public String orderCode;
    /**
     * 命令类型,'1','01'写入命令;'3','03'修改运营商命令
     */
    @Column(name = "flag_type")
    public String type;
    /**
     * 命令创建时间戳
     */
    @Column(name = "timestamp")
    public long time;
    /**
     * 写卡状态,1-成功
     */
    @Column(name = "status")
    public int status;
    /**
     * 卡片号码
     */
    @Column(name = "phone")
    public String phone;
    /**
     * 卡片位置编号
     */
    @Column(name = "position")
    public int position;
    /**
     * 卡槽卡片分区数
     */
    @Column(name = "partition")
    public int partition;
    /**
     * 卡片PIN码
     */
    @Column(name = "pin")
    public String pin;
    /**
     * 命令写卡标记,-1:默认,还没起动写卡命令;0为已起动写卡命令;1为已确认写卡成功;2为写卡等待重试
     */
    @Column(name = "flag_write")
    public byte writeFlag = -1;
    /**
     * 是否有多条命令,0未检查;1有;-1没有
     */
    public int hasMulitData;

    public SimCommand() {
    }

    public SimCommand(String orderCode) {
        this.orderCode = orderCode;
    }

    /**
     * 获取卡号,唯一
     *
     * @return 卡号
     */
    public String getCardNum() {
        // getCardNum and getSimId read the same field, just as setCardNum and setSimId write it.
        return TextHelper.nullToEmpty(cardNum);
    }

    /**
     * 写卡指令
     *
     * @return 写卡指令
     */
    public String getData() {
        return TextHelper.nullToEmpty(data);
    }

    /**
     * @return mulit command
     */
    public String[] getDataMulit() {
        if (data == null) {
            return new String[0];
        }
        // Splits on both newline and comma, so "A,B\nC" gives three commands, while isMulitData
        // looks only for commas.
        return data.split("[\n,]");
    }

    /**
     * 硬件MAC地址
     *
     * @return MAC地址
     */
    public String getMac() {
        return TextHelper.nullToEmpty(mac);
    }

    /**
     * 当前订单包含的操作ID标识
     *
     * @return 运营商ID标识
     */
    public String getOperatorId() {
        return TextHelper.nullToEmpty(operatorId);
    }

    /**
     * 当前订单SIM卡对应的运营商参数值编号
     *
     * @return 运营商参数值编号
     */
    public String getOperatorIndex() {
        return TextHelper.nullToEmpty(operatorIndex);
    }

    /**
     * 命令对应的订单编号
     *
     * @return 编号
     */
    public String getOrderCode() {
        return TextHelper.nullToEmpty(orderCode);
    }

    /**
     * 分区
     *
     * @return 分区
     */
    public int getPartition() {
        return this.partition;
    }

    /**
     * SIM卡的电话号码,可能为空值
     *
     * @return 电话号码
     */
    public String getPhone() {
        return TextHelper.nullToEmpty(phone);
    }

    /**
     * 卡的PIN码
     *
     * @return PIN码
     */
    public String getPin() {
        return TextHelper.nullToEmpty(pin);
    }

    /**
     * 卡片硬件位置
     *
     * @return 硬件位置
     */
    public int getPosition() {
        return this.position;
    }

    /**
     * sim card id
     *
     * @return card id
     */
    public String getSimId() {
        return TextHelper.nullToEmpty(cardNum);
    }

    public int getStatus() {
        return status;
    }

    public long getTime() {
        return time;
    }

    /**
     * 命令类型的文本描述
     *
     * @return 描述
     */
    public String getTypeDescription() {
        String desc;
        // Accepts both the one-digit and two-digit forms, so "3" and "03" both give "Replace"; any
        // other value is echoed inside the Unknow text.
        switch (type) {
            case "1":
            case "01":
                desc = "Write";
                break;
            case "3":
            case "03":
                desc = "Replace";
                break;
            default:
                desc = String.format("Unknow(%s)_", type);
                break;
        }
        return desc;
    }

    public byte getWriteFlag() {
        return writeFlag;
    }

    /**
     * 是否更新运营商命令
     *
     * @return boolean
     */
    public boolean isCmdTypeReplace() {
        // Matches the same two spellings that getTypeDescription calls Replace.
        return "03".equals(type) || "3".equals(type);
    }

    /**
     * 判断卡号、MAC或写卡命令是否为空
     *
     * @return {@code true} 空置
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(cardNum) || TextUtils.isEmpty(mac) || TextUtils.isEmpty(data);
    }

    /**
     * 是否存在多条写卡指令
     *
     * @return true 存在
     */
    public boolean isMulitData() {
        // Caches the answer in hasMulitData: 1 when data contains a comma, -1 otherwise. While
        // data is null the cache stays 0 and is checked again on the next call.
        if (hasMulitData == 0 && data != null) {
            hasMulitData = data.contains(",") ? 1 : -1;
        }
        return hasMulitData > 0;
    }

    /**
     * 是否需要更新运营商参数
     *
     * @return {@code true} 需要
     */
    public boolean isNeedPullOperator() {
        // Any state other than confirmed success, including the default -1, means operator
        // parameters must be fetched.
        return writeFlag != 1;
    }

    /**
     * 命令是否在1天内创建
     *
     * @return {@code true} 1天内
     */
    public boolean needReload() {
        // True when the command was created less than D24 ago: 23 hours ago gives true and 25
        // hours gives false. A time of 0 gives false, and a time in the future gives true.
        return System.currentTimeMillis() - time < D24;
    }

    public void setCardNum(String cardNum) {
        this.cardNum = cardNum;
    }

    public void setData(String data) {
        this.data = data;
        // Resets the cached multi-command answer so that isMulitData checks the new text again.
        hasMulitData = 0;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public void setOperatorIndex(String operatorIndex) {
        this.operatorIndex = operatorIndex;
    }

    public void setOrderCode(String code) {
        this.orderCode = code;
    }

    public void setPartition(int partition) {
        this.partition = partition;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setSimId(String simId) {
        this.cardNum = simId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setWriteFlag(byte writeFlag) {
        this.writeFlag = writeFlag;
    }

    @Override
    public String toString() {
        // Delegates to Object.toString, so logs show the class name and hash code, not the fields.
        return super.toString();
    }
}
