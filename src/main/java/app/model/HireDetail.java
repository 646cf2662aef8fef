/*
 * Holds one lease transaction record; its getters return empty strings for missing text and the
 * raw time value.
 */
package app.model;

import app.util.TextHelper;

public class HireDetail
{

    public String name;
    public String type;
    public String cardNum;
    public long time;
    public String amount;
    public String paymentType;

    public String getAmount()
    {
        return TextHelper.orEmpty(amount);
    }

    public String getCardNum()
    {
        return TextHelper.orEmpty(cardNum);
    }

    public String getName()
    {
        return TextHelper.orEmpty(name);
    }

    public String getPaymentType()
    {
        return TextHelper.orEmpty(paymentType);
    }

    public long getTime()
    {
        return time;
    }

    public String getType()
    {
        return TextHelper.orEmpty(type);
    }

    /**
     * Uses the raw fields rather than the getters, so a missing value prints as null, e.g.
     * name='null', instead of an empty string.
     */
    @Override
    public String toString()
    {
        return "HireDetail{" +
                "name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", cardNum='" + cardNum + '\'' +
                ", time=" + time +
                ", amount='" + amount + '\'' +
                ", paymentType='" + paymentType + '\'' +
                '}';
    }
}
