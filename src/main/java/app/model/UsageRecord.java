/*
 * Records one use of an account balance, with order code, remaining balance, time and a signed
 * amount.
 */
package app.model;

/**
 * 账户使用记录
 */
public class UsageRecord {

    public String orderCode;

    public String balance;

    public long useTime;

    public String usedAmount;

    public char symbol;

    {
        // Until the fields are filled, getUsedAmount gives "-" followed by an empty amount, and
        // isPay is true.
        orderCode = "";
        usedAmount = "";
        symbol = '-';
    }

    public String getBalance() {
        return balance == null ? "" : balance;
    }

    public String getOrderCode() {
        return orderCode == null ? "" : orderCode;
    }

    public long getUseTime() {
        return useTime;
    }

    public String getUsedAmount() {
        return symbol + usedAmount;
    }

    public boolean isPay() {
        // Any symbol other than '+' counts as a payment.
        return symbol != '+';
    }
}
