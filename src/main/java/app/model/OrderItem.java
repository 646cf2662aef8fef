package app.model;

import java.util.List;

/**
 * One refund (after-sales) order: the refund list rows and the refund detail screen.
 */
public class OrderItem {
    public String id;
    public String orderCode;
    public String applyTime;
    /** e.g. "returngoods" when the goods must be sent back, "refuse" when the refund was refused. */
    public String salesStatus;
    public String salesStatusName;
    public String symbol;
    public double refundAmount;
    public String goodsNum;
    public String refundReason;
    /** Index of the current step in refundValueList. */
    public int currentStatusPos;
    /** Step names of the refund time line. */
    public List<String> refundValueList;
    public List<OrderGoods> goods;

    public String getId() {
        return id;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public String getApplyTime() {
        return applyTime;
    }

    public String getSalesStatus() {
        return salesStatus;
    }

    public String getSalesStatusName() {
        return salesStatusName;
    }

    public String getSymbol() {
        return symbol;
    }

    public double getRefundAmount() {
        return refundAmount;
    }

    public String getGoodsNum() {
        return goodsNum;
    }

    public String getRefundReason() {
        return refundReason;
    }

    public int getCurrentStatusPos() {
        return currentStatusPos;
    }

    public List<String> getRefundValueList() {
        return refundValueList;
    }

    public List<OrderGoods> getGoods() {
        return goods;
    }

    public boolean emptyGoods() {
        return goods == null || goods.isEmpty();
    }

    public boolean isSalesRefuse() {
        return "refuse".equals(salesStatus);
    }
}
