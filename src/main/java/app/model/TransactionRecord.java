/*
 * Holds one transaction for display: image, amount, currency, creation time, order code and name,
 * order type and payment type.
 */
package app.model;

import app.util.TextHelper;

public class TransactionRecord {

    public String imgUrl;

    public String amount;

    public String currency;

    public String createTime;

    public String orderCode;

    public String orderName;

    public byte orderType;

    public String payType;

    public String getAmount() {
        // The sign is "-" only when orderType is 0 and "+" for every other value, negative bytes
        // included. The amount part comes from TextHelper.orDefault with "0" as its fallback
        // argument.
        return String.format("%s%s", orderType == 0 ? "-" : "+", TextHelper.orDefault(amount, "0"));
    }

    public String getCreateTime() {
        return TextHelper.orEmpty(createTime);
    }

    public String getCurrency() {
        return TextHelper.orEmpty(currency);
    }

    public String getImgUrl() {
        return TextHelper.orEmpty(imgUrl);
    }

    public String getOrderCode() {
        return TextHelper.orEmpty(orderCode);
    }

    public String getOrderName() {
        return TextHelper.orEmpty(orderName);
    }

    public String getPayType() {
        return TextHelper.orEmpty(payType);
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

}
