/*
 * Carries the details of one card, including its expiry state and remaining days. Identifier
 * fields come back as stored and may be null, while expiry date, name and image fall back to empty
 * strings.
 */
package app.model;

import app.util.TextHelper;

/**
 * 卡信息
 */

public class CardInfo
{

    public String id;
    public String cardNum;
    public String mac;
    public String user;
    public int expireStatus;
    public String expireDate;
    public int remainderDays;
    public String cardName;
    public String cardImg;

    public String getId()
    {
        return id;
    }

    /**
     * Returns the cardNum field, so the card number serves as the SIM id.
     */
    public String getSimId()
    {
        return cardNum;
    }

    public String getMac()
    {
        return mac;
    }

    public String getUser()
    {
        return user;
    }

    public int getExpireStatus()
    {
        return expireStatus;
    }

    public String getExpireDate()
    {
        return TextHelper.orEmpty(expireDate);
    }

    public int getRemainderDays()
    {
        return remainderDays;
    }

    public String getCardName()
    {
        return TextHelper.orEmpty(cardName);
    }

    public String getCardImg()
    {
        return TextHelper.orEmpty(cardImg);
    }
}
