/*
 * Caches one SIM card's state together with its current order: package, country, operator,
 * hardware slot and the pending write command. Only phone and the order id are mapped as columns,
 * with id as the key. equals and hashCode both use only the id, so two records with the same id
 * match in sets and maps. The boolean helpers turn raw flags into decisions: whether a full write
 * command exists, whether the operator must be written, and whether two cards share a slot or
 * partition.
 */
package app.model;

import android.text.TextUtils;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import app.util.TextHelper;

/**
 * SIM卡基本信息缓存,包括订单信息
 */
@Table(name = "number")
public class SimRecord {
    /**
     * SIM卡与硬件绑定标识
     */
    public byte bindSimFlag;
    /**
     * 是否显示套餐使用说明
     */
    public byte showWarn;
    /**
     * SIM卡开卡状态
     */
    public char status;
    /**
     * SIM卡在线状态
     */
    public char online;
    /**
     * Read by isInvalid, which treats 'n' or 'N' as invalid; setInvalid writes 'n'.
     */
    public char validStatus;
    // 套餐开始时间
    public long startTime;
    // 套餐结束时间
    public long endTime;
    /**
     * SIM卡已开通的标识号
     */
    public String packageId;
    /**
     * SIM卡已开通的套餐名称
     */
    public String packagesName;
    // 套餐标识,-2为初始值
    public byte packageFlag = -2;
    /**
     * 卡编号
     */
    public String cardNum;
    /**
     * 手机号码
     */
    @Column(name = "phone")
    public String phone;
    /**
     * 硬件MAC地址
     */
    public String mac;
    /**
     * SIM卡硬件分区ID
     */
    public int partition = -1;
    /**
     * 订单的订单号
     */
    public String orderCode;
    /**
     * 订单的订单ID号
     */
    @Column(name = "_id", isId = true)
    public String id;
    /**
     * 订单的运营商ID
     */
    public String operatorId;
    /**
     * 运营商参数类型编号
     */
    public String operatorIndex;
    public String mno;
    public String pin;
    /**
     * 当前卡片开通国家编号
     */
    public String countryId;
    /**
     * SIM卡所在分区/扩展块所有的运营商ID号
     */
    public String partitionOperatorId;
    /**
     * 套餐描述
     */
    public String warnInfo;
    /**
     * 卡片位置编号
     */
    public int position = -1;
    /**
     * Command type code: "1" or "01" means write and "3" or "03" means replace, as read by
     * getTypeDescription and isCmdTypeReplace.
     */
    public String type;
    /**
     * 完整的写卡指令
     */
    public String data;
    /**
     * 拔卡读取的最新数据
     */
    public String readData;
    /**
     * 需要改写的数据
     */
    public String changeData;
    /**
     * 命令写卡标记
     * -1:默认,还没起动写卡命令;
     * 0为已起动写卡命令;
     * 1为已确认写卡成功;
     * 2为写卡等待重试
     */
    public byte writeFlag = -1;
    /**
     * 国家名称
     */
    public String country;
    public int validDays;
    public long orderTime;
    public String simVersion;
    /**
     * 套餐关联apn
     */
    public String apn;
    /**
     * apn地址获取地址
     */
    public String apnUrl;
    public String countryImg;

    public SimRecord() {
    }

    public SimRecord(String phone) {
        this.phone = phone;
    }

    public SimRecord(String phone, String country) {
        this.phone = phone;
        this.country = country;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SimRecord)) {
            return false;
        }

        // Equality uses id only, and two null ids count as equal.
        SimRecord s = (SimRecord) o;
        return TextUtils.equals(this.id, s.id);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: a null id hashes to 0, since two null ids count as equal.
        return id == null ? 0 : id.hashCode();
    }

    public String getApn() {
        return TextHelper.nullToEmpty(apn);
    }

    public String getApnUrl() {
        return TextHelper.nullToEmpty(apnUrl);
    }

    public String getCountry() {
        return TextHelper.nullToEmpty(country);
    }

    /**
     * 获取当前套餐的国家编号
     *
     * @return 国家编号
     */
    public String getCountryId() {
        return TextHelper.nullToEmpty(countryId);
    }

    public long getEndTime() {
        return endTime;
    }

    public String getId() {
        return TextHelper.nullToEmpty(id);
    }

    public char getOnline() {
        return online;
    }

    public String getOperatorExtId() {
        return TextHelper.nullToEmpty(partitionOperatorId);
    }

    public String getOperatorId() {
        return TextHelper.nullToEmpty(operatorId);
    }

    /**
     * @return 运营商参数类型编号
     */
    public String getOperatorIndex() {
        return TextHelper.nullToEmpty(operatorIndex);
    }

    /**
     * @return 运营商mno
     */
    public String getOperatorMno() {
        return TextHelper.nullToEmpty(mno);
    }
    /**
     * 套餐订单号
     *
     * @return 套餐订单号
     */
    public String getOrderCode() {
        // Unlike most getters here, this returns orderCode as stored, so it may be null; getSimId
        // does the same for cardNum.
        return orderCode;
    }

    public long getOrderTime() {
        return orderTime;
    }

    public byte getPackageFlag() {
        return packageFlag;
    }

    public String getPackageId() {
        return TextHelper.nullToEmpty(packageId);
    }

    public String getPackageName() {
        return TextHelper.nullToEmpty(packagesName);
    }

    public int getPartition() {
        return partition;
    }

    public String getPhone() {
        return TextHelper.nullToEmpty(phone);
    }

    public int getPosition() {
        return position;
    }

    public String getSimId() {
        return cardNum;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * 命令类型的文本描述
     *
     * @return 描述
     */
    public String getTypeDescription() {
        String desc;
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

    public int getValidDays() {
        return validDays;
    }
    /**
     * 获取套餐使用说明,不显示时返回null
     *
     * @return 套餐使用说明
     */
    public String getWarnInfo() {
        // A showWarn of 0 means hidden and gives null. Any other value gives the text, or "" when
        // no text is stored, so callers can tell hidden apart from empty.
        if (showWarn == 0) {
            return null;
        }
        return TextHelper.nullToEmpty(this.warnInfo);
    }

    /**
     * 订单未开通前的写卡命令
     *
     * @return 写入命令
     */
    public String getWriteCmd() {
        return TextHelper.nullToEmpty(this.data);
    }

    /**
     * 当前订单(SIM卡)是否存在完整的写卡命令
     *
     * @return {@code true} 完整
     */
    public boolean hasWriteCmd() {
        // position starts at -1, so a record has a write command only once a slot is set and data
        // is longer than 8 characters; 9 characters pass and 8 do not.
        return this.position >= 0 && this.data != null && this.data.length() > 8;
    }

    /**
     * 硬件是否与SIM一一绑定
     *
     * @return {@code true} 绑定
     */
    public boolean isBindToCard() {
        return bindSimFlag != 0;
    }

    /**
     * 是否为运营商替换命令
     *
     * @return {@code true}替换命令
     */
    public boolean isCmdTypeReplace() {
        return "03".equals(this.type) || "3".equals(this.type);
    }

    /**
     * @return 是否启用
     */
    public boolean isExist() {
        // Only lowercase 'y' counts; unlike isOnline, 'Y' does not.
        return 'y' == this.status;
    }

    /**
     * 开启最后写卡命令
     *
     * @return 是否开启
     */
    public boolean isForceWrite() {
        // A writeFlag of 2 is the retry state.
        return writeFlag == 2;
    }

    public boolean isInvalid() {
        return validStatus == 'n' || validStatus == 'N';
    }

    /**
     * 是否需要写运营商命令,确保有卡号
     *
     * @return {@code true} 需要写
     */
    public boolean isNeedWriteOperator() {
        // True for the started (0) and retry (2) states, and only once a position is set, since
        // the default -1 fails the check.
        return (writeFlag == 0 || writeFlag == 2) && position >= 0;
    }

    /**
     * 硬件是否在线
     *
     * @return {@code true} 在线
     */
    @Deprecated
    public boolean isOnline() {
        return this.online == 'y' || this.online == 'Y';
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInvalid() {
        this.validStatus = 'n';
    }

    /**
     * 本卡或者本卡所在分区是否含有指定卡片位置
     *
     * @param sim 指定的卡
     * @return {@code true} 属于同一分区,还包括本卡或者属下的卡
     */
    public boolean sharedPartition(SimRecord sim) {
        if (sim == null) {
            return false;
        }
        // A matching position or a matching partition is enough: positions 2 and 5 that are both
        // in partition 1 count as shared. Two records still at the default partition of -1 also
        // match.
        return sim.position == this.position || sim.partition == this.partition;
    }

    @Override
    public String toString() {
        // Joins operatorIndex and mno with no separator, and a null value prints as "null". The
        // last item reads "writeOpera" in the same writeFlag states that isNeedWriteOperator
        // checks, but without its position test.
        return String.format("[%d,%d,%s,id=%s,%s,%s]", position, partition, operatorIndex + mno, id, orderCode, (writeFlag == 0 || writeFlag == 2) ? "writeOpera" : "");
    }
}
