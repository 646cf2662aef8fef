/*
 * Describes a card that is nearing or past expiry. Text getters substitute empty strings for
 * missing values, except getUser, which returns the field as stored.
 */
package app.model;

import app.util.TextHelper;

public class ExpiringCard
{

    public String cardImg;
    public String amount;
    public String expireDate;
    public String cardName;
    public String expireDays;
    public String cardNum;
    public String user;
    public int expireFlag;

    public String getCardImg()
    {
        return TextHelper.orEmpty(cardImg);
    }

    public String getAmount()
    {
        return TextHelper.orEmpty(amount);
    }

    public String getExpireDate()
    {
        return TextHelper.orEmpty(expireDate);
    }

    public String getCardName()
    {
        return TextHelper.orEmpty(cardName);
    }

    public String getExpireDays()
    {
        return TextHelper.orEmpty(expireDays);
    }

    public String getCardNum()
    {
        return TextHelper.orEmpty(cardNum);
    }

    public String getUser()
    {
        return user;
    }

    /**
     * Only a flag of exactly 1 means expired; 0, 2 or any other value reads as not expired.
     */
    public boolean isExpire()
    {
        return expireFlag == 1;
    }
}
