/*
 * Plain holder for one order, kept in public fields: codes and times, the device mac and card,
 * package details, several fees in one currency, and status strings. Most getters return their
 * field as stored, including null. Five text getters put "NO_DATA" in place of null, and the
 * refund and auth checks reduce ints to booleans.
 */
package app.model;

public class Order {
    public long id;

    public String orderCode;
    public String orderTime;
    public String userName;

    public String mac;
    public String cardNum;

    public String packageName;
    public String packageImg;
    public String countryCode;

    /**
     * Fees are doubles; this class does no rounding and no arithmetic between paymentFee,
     * totalFee, orderFee and discountFee.
     */
    public double paymentFee;

    public String currency;

    public double totalFee;

    public String mergeAccountId;
    /**
     * Any positive value allows a refund in canRefund; zero or a negative value does not.
     */
    public int refundFlag;

    public String orderStatus;
    public String orderStatusName;

    public String salesStatusName;

    public double orderFee;
    public double discountFee;

    public int delaySecs;

    public String paymentStatus;

    public String salesStatus;
    /**
     * Only negative values count as failed verification in isUnAuthed; zero and positive values do
     * not.
     */
    public int authStatus;

    public boolean canRefund() {
        return refundFlag > 0;
    }

    public String getCardNum() {
        return cardNum;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCurrency() {
        return currency;
    }


    public int getDelaySecs() {
        return delaySecs;
    }

    public double getDiscountFee() {
        return discountFee;
    }

    public long getId() {
        return id;
    }

    public String getMac() {
        return mac;
    }

    public String getMergeAccountId() {
        return mergeAccountId;
    }

    public String getOrderCode() {
        // Null maps to the literal "NO_DATA", not to an empty string, so a caller testing for
        // empty will not match it. The order status, status name, time and sales status name
        // getters do the same.
        return orderCode == null ? "NO_DATA" : orderCode;
    }

    public double getOrderFee() {
        return orderFee;
    }

    public String getOrderStatus() {
        return orderStatus == null ? "NO_DATA" : orderStatus;
    }

    public String getOrderStatusName() {
        return orderStatusName == null ? "NO_DATA" : orderStatusName;
    }

    public String getOrderTime() {
        return orderTime == null ? "NO_DATA" : orderTime;
    }

    public String getPackageImg() {
        return packageImg;
    }

    public String getPackageName() {
        return packageName;
    }

    public double getPaymentFee() {
        return paymentFee;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public String getSalesStatus() {
        return salesStatus;
    }

    public String getSalesStatusName() {
        return salesStatusName == null ? "NO_DATA" : salesStatusName;
    }

    public double getTotalFee() {
        return totalFee;
    }

    public String getUserName() {
        return userName;
    }

    /**
     *
     * @return true 实名认证失败
     */
    public boolean isUnAuthed() {
        return authStatus < 0;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMergeAccountId(String mergeAccountId) {
        this.mergeAccountId = mergeAccountId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String toString() {
        // Delegates to Object.toString, so the output is the class name and identity hash, not any
        // order field.
        return super.toString();
    }
}
