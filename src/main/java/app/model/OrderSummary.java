/*
 * Holds an order list: the orders themselves plus two count strings, defNum and disposeNum, whose
 * getters go through TextHelper.orEmpty. The nested OrderItem carries a lighter summary of each
 * order. Unlike the outer getters and those of Order2, its getters return their fields raw, so
 * callers must handle null strings and a null goods list.
 */
package app.model;

import java.util.List;

import app.util.TextHelper;

public class OrderSummary {

    public List<OrderItem> orders;
    public String          defNum;
    public String          disposeNum;

    public String getDefNum() {
        return TextHelper.orEmpty(defNum);
    }

    public String getDisposeNum() {
        return TextHelper.orEmpty(disposeNum);
    }

    /**
     * Returns the stored list itself, so changes made through it also change this summary.
     */
    public List<OrderItem> getOrders() {
        return orders;
    }

    public void setDefNum(String defNum) {
        this.defNum = defNum;
    }

    public void setDisposeNum(String disposeNum) {
        this.disposeNum = disposeNum;
    }

    /**
     * Stores the given reference without copying it, and accepts null.
     */
    public void setOrders(List<OrderItem> orders) {
        this.orders = orders;
    }

    /**
     * Here orderTime and authStatus are strings rather than the numeric types Order2 uses, and a
     * single orderFee stands in for the separate fee fields.
     */
    public static class OrderItem {
        public String             id;
        public String             orderCode;
        public String             orderTime;
        //    SUCCESS:交易成功 ;FAIL:交易失败;PENDING:待确认
        public String             orderStatus;
        //    SUCCESS:交易成功,FAIL:交易失败,NOPAY=未支付,CANCLE:取消,PAYWAIT=待付款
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
        public String             orderStatusName;
        public String             salesStatusName;
        public String             currency;
        /**
         * Defaults to 0.0 when never assigned. There is no -1 marker as in Order2, so an unset fee
         * cannot be told apart from a zero fee.
         */
        public double             orderFee;
        public String             authStatus;
        public String             packageName;
        public List<OrderGoods>   goods;
        public String packageImg;

        public String getAuthStatus() {
            return authStatus;
        }

        public String getCurrency() {
            return currency;
        }

        public List<OrderGoods> getGoods() {
            return goods;
        }

        public String getId() {
            return id;
        }

        public String getOrderCode() {
            return orderCode;
        }

        public double getOrderFee() {
            return orderFee;
        }

        public String getOrderStatus() {
            return orderStatus;
        }

        public String getOrderStatusName() {
            return orderStatusName;
        }

        public String getOrderTime() {
            return orderTime;
        }

        public String getPackageImg() {
            return packageImg;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getPaymentStatus() {
            return paymentStatus;
        }

        public String getSalesStatus() {
            return salesStatus;
        }

        public String getSalesStatusName() {
            return salesStatusName;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setOrderCode(String orderCode) {
            this.orderCode = orderCode;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }
    }
}
