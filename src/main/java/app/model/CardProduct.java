/*
 * Describes a purchasable card product with its description, images and price, and exposes its
 * text fields as empty strings when they are missing.
 */
package app.model;

import java.util.List;

import app.util.TextHelper;

public class CardProduct
{

    public String cardDesc;
    public List<String> cardImgUrl;
    public String cardName;
    public double cardPrice;
    public byte cardType;
    public String currencySymbol;

    public String getCardDesc() {
        return TextHelper.orEmpty(cardDesc);
    }

    public List<String> getCardImgUrl()
    {
        return cardImgUrl;
    }

    public String getCardName()
    {
        return TextHelper.orEmpty(cardName);
    }

    public double getCardPrice()
    {
        return cardPrice;
    }

    public String getCurrencySymbol()
    {
        return TextHelper.orEmpty(currencySymbol);
    }

    /**
     * Joins the symbol and the double as text, so symbol "$" with price 10 yields "$10.0", and a
     * missing symbol yields just "10.0".
     */
    public String getPriceString()
    {
        return TextHelper.orEmpty(currencySymbol) + cardPrice;
    }

    public String getOldPriceString()
    {
        return null;
    }
}
