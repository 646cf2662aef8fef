/*
 * Lists one SIM card offered for lease and maps its byte flags to booleans.
 */
package app.model;

/**
 * 可以租用的SIM卡列表
 */
public class HireCard
{
    public byte leaseFlag = 0;
    public String cardNum;
    public String cardName;
    public byte current = 0;
    public String icon;
    public byte refundFlag = 0;

    /**
     * Any nonzero refundFlag allows a refund, whereas getCurrent needs current to be exactly 1.
     */
    public boolean canRefund()
    {
        return refundFlag != 0;
    }

    public String getCardName()
    {
        return cardName;
    }

    public String getCardNum()
    {
        return cardNum;
    }

    public boolean getCurrent()
    {
        return current == 1;
    }

    public String getIcon()
    {
        return icon;
    }

    public boolean isHireModel()
    {
        return leaseFlag != 0;
    }
}
