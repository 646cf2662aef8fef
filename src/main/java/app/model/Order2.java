/*
 * Models one order with its status strings, fee amounts, goods, address and flags. Every fee
 * starts at -1. Each fee getter treats a negative value as absent and returns null; otherwise it
 * returns the currency text followed by the amount formatted with AppSettings.TWO_DECIMAL_FORMAT.
 * Boolean helpers decode the raw refundFlag, shipStatus, authStatus and orderType fields.
 */
package app.model;

import java.util.List;

import app.util.TextHelper;
import app.util.AppSettings;

/**
 * 订单内容格式(new):
 *
 *<code>
 *  "orderCode":"SO20161012005", "orderTime":1476263739000, "orderStatus":"UNCONFIRMED", "orderStatusName":"待确认",
 *  "salesStatus":"PENDING", "salesStatusName":"待定", "paymentType":"PRE", "paymentStatus":"Paid", "currency":"$",
 *  "postFee":"4"
 *  "couponFee":"2", "giftCardFee":"2", "depositFee":"2", "leaseFee":"2", "discountFee":"2", "paymentFee":"2", "delaySecs":"8"
 *  "authStatus":"1"
 *  "refundFlag":"1"
 *  "shipStatus":"0"
 *  "goods":[...]
 *  "address":{...}
 *</code>
 */
public class Order2 {

    @SuppressWarnings("unused")
    public Order2() {
    }

    public String             orderCode;
    public long               orderTime;
    //    SUCCESS:交易成功 ;FAIL:交易失败;PENDING:待确认
    public String             orderStatus;
    //    SUCCESS:交易成功,FAIL:交易失败,NOPAY=未支付,CANCLE:取消,PAYWAIT=待付款
    /**
     * {@code salesStatus  SUCCESS:交易成功 ;FAIL:交易失败;PENDING:待确认}
     */
    public String             salesStatus;
    /**
     * <code>
     * PaymentStatus   NOPAY:未支付；
     * ALREADYPAY:已支付；
     * WAITPAY:交易处理中；
     * PAYFAILED:支付失败；
     * PAYCLOSED:交易关闭；
     * WAITREFUND:交易处理中；
     * REFUNDSUCCESS:退款成功；
     * REFUNDCLOSED:退款关闭；
     * REFUNDWAIT:已退款；
     * REFUNDFAILED:退款失败;
     * SUCCESS:成功(某些支付类型才用到 -- 阿里支付);
     * NOPAY:未支付(某些支付类型才用到 -- 阿里支付);
     * UNCOMMIT:未提交
     * PENDING:待付款
     * PAYCLOSED:取消 超过30分钟支付-->此状态
     * </code>
     */
    public String             paymentStatus;
    public String             paymentType;
    public String             currency;
    /**
     * The -1 start value lets a fee that was never assigned be told apart from a real 0. Both the
     * fee getters and hasLeaseFee depend on this, so changing the default changes what they
     * report.
     */
    public double             postFee = -1, couponFee = -1, giftCardFee = -1, depositFee = -1, leaseFee = -1,
            discountFee = -1, paymentFee = -1;
    public Address            address;
    public int                delaySecs;
    public String             orderStatusName;
    public String             salesStatusName;
    public List<OrderGoods>   goods;
    public int                authStatus;
    //    退货标识位(0:不能退款,1 :可以退款,2:已退款)
    public byte               refundFlag;
    /**
     * isSender accepts only 'y' or 'Y'; the default char value and any other letter mean not
     * shipped.
     */
    public char               shipStatus;
    public String             orderType;

    public boolean canRefund() {
        // Only refundFlag 1 returns true.
        return refundFlag == 1;
    }

    public boolean emptyGoods() {
        return goods == null || goods.isEmpty();
    }

    public Address getAddress() {
        return address;
    }

    public String getCouponFee() {
        // For example, couponFee -1 gives null, while couponFee 0 is still formatted, because only
        // negative values are skipped. A null currency contributes nothing in front of the amount.
        return couponFee < 0 ? null : TextHelper.orEmpty(currency) + AppSettings.TWO_DECIMAL_FORMAT.format(couponFee);
    }

    public String getCurrency() {
        return TextHelper.orEmpty(currency);
    }

    public int getDelaySecs() {
        return delaySecs;
    }

    public String getDepositFee() {
        return depositFee < 0 ? null : TextHelper.orEmpty(currency) + AppSettings.TWO_DECIMAL_FORMAT.format(depositFee);
    }

    public String getDiscountFee() {
        return discountFee < 0 ? null : TextHelper.orEmpty(currency) + AppSettings.TWO_DECIMAL_FORMAT.format(discountFee);
    }

    public String getGiftCardFee() {
        return giftCardFee < 0 ? null : TextHelper.orEmpty(currency) + AppSettings.TWO_DECIMAL_FORMAT.format
                (giftCardFee);
    }

    public List<OrderGoods> getGoods() {
        return goods;
    }

    public String getLeaseFee() {
        return leaseFee < 0 ? null : TextHelper.orEmpty(currency) + AppSettings.TWO_DECIMAL_FORMAT.format(leaseFee);
    }

    public String getOrderCode() {
        return TextHelper.orEmpty(orderCode);
    }

    public String getOrderStatus() {
        return TextHelper.orEmpty(orderStatus);
    }

    public String getOrderStatusName() {
        return TextHelper.orEmpty(orderStatusName);
    }

    public long getOrderTime() {
        return orderTime;
    }

    public String getPaymentFee() {
        return paymentFee < 0 ? null : TextHelper.orEmpty(currency) + AppSettings.TWO_DECIMAL_FORMAT.format(paymentFee);
    }

    public String getPaymentStatus() {
        return TextHelper.orEmpty(paymentStatus);
    }

    public String getPaymentType() {
        // Unlike the other string getters, this one returns the raw field, so it can be null.
        return paymentType;
    }

    public String getPostFee() {
        return postFee < 0 ? null : TextHelper.orEmpty(currency) + AppSettings.TWO_DECIMAL_FORMAT.format(postFee);
    }

    public String getSalesStatus() {
        return TextHelper.orEmpty(salesStatus);
    }

    public String getSalesStatusName() {
        return TextHelper.orEmpty(salesStatusName);
    }

    /**
     * if has lease fee.<br>
     * sale order no lease fee.
     */
    public boolean hasLeaseFee() {
        // A negative value means there is no lease fee; 0 still counts as having one.
        return leaseFee >= 0;
    }

    public boolean isHireModel() {
        // Matches "lease" in any letter case. A null orderType gives false, because
        // equalsIgnoreCase returns false for a null argument.
        return "lease".equalsIgnoreCase(orderType);
    }

    public boolean isSender() {
        return shipStatus == 'y' || shipStatus == 'Y';
    }

    /**
     * 待审核订单
     */
    public boolean isUnAuthed() {
        // Any negative authStatus counts as awaiting review; 0 and positive values do not.
        return authStatus < 0;
    }

    public void setDelaySecs(int delaySecs) {
        this.delaySecs = delaySecs;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public void setOrderStatusName(String orderStatusName) {
        this.orderStatusName = orderStatusName;
    }

    @Override
    public String toString() {
        // Shows only orderCode, and prints "null" when it is unset.
        return "orderCode=" + orderCode;
    }
}
