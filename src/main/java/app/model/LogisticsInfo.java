/*
 * Carries shipping or return details for an order: order and refund codes, carrier code, tracking
 * number, returned goods and a note.
 */
package app.model;

import android.text.TextUtils;

import java.util.List;

import app.util.TextHelper;

/**
 * 运输信息
 */
public class LogisticsInfo {

    public String orderCode;//订单号
    public String refundCode;//退款单号
    public String logisticsCode;//物流编号
    public String trackNumber;//物流单号
    public List<OrderGoods> refundGoods;//退货的商品
    public String memo;

    public LogisticsInfo() {
    }

    /**
     * Sets only orderCode; the other fields stay null until their setters run.
     */
    public LogisticsInfo(String orderCode) {
        this.orderCode = orderCode;
    }

    public LogisticsInfo(String first, String second) {
    }

    public String getLogisticsCode() {
        return TextHelper.orEmpty(logisticsCode);
    }

    public String getMemo() {
        return TextHelper.orEmpty(memo);
    }

    public String getOrderCode() {
        return TextHelper.orEmpty(orderCode);
    }

    public String getRefundCode() {
        return TextHelper.orEmpty(refundCode);
    }

    public String getTrackNumber() {
        return TextHelper.orEmpty(trackNumber);
    }

    public boolean isEmpty() {
        // True only when trackNumber and logisticsCode are both null or empty. orderCode,
        // refundCode, memo and refundGoods play no part.
        return TextUtils.isEmpty(trackNumber) && TextUtils.isEmpty(logisticsCode);
    }

    public void setLogisticsCode(String logisticsCode) {
        this.logisticsCode = logisticsCode;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setRefundCode(String refundCode) {
        this.refundCode = refundCode;
    }

    public void setRefundGoods(List<OrderGoods> refundGoods) {
        this.refundGoods = refundGoods;
    }

    public void setTrackNumber(String trackNumber) {
        this.trackNumber = trackNumber;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
