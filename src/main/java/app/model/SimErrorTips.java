/*
 * Holds the text shown for SIM card faults, such as no card, Bluetooth errors, damage and signal
 * interference, plus an optional action button. Getters return empty strings for missing text.
 */
package app.model;

import app.util.TextHelper;

/**
 * 卡片异常错误提示
 */
public class SimErrorTips {

    public String noSimCard;
    public String errorBlueTooth;
    public String damageSimCard;
    public String errorSimCard;
    public String signalInterference;
    public String checkTips;
    public String btnName;
    public String btnLinkUrl;
    public String extendMessage;


    public String getBtnLinkUrl()
    {
        return TextHelper.orEmpty(btnLinkUrl);
    }

    public String getBtnName()
    {
        return TextHelper.orEmpty(btnName);
    }

    public String getCheckTips()
    {
        return TextHelper.orEmpty(checkTips);
    }

    public String getDamageSimCard()
    {
        return TextHelper.orEmpty(damageSimCard);
    }

    public String getErrorBlueTooth()
    {
        return TextHelper.orEmpty(errorBlueTooth);
    }

    public String getErrorSimCard()
    {
        return TextHelper.orEmpty(errorSimCard);
    }

    /**
     * Splits the trimmed text into lines, so "a\nb\n" gives two entries; an empty string still
     * gives one empty entry, unlike null, which gives an empty array.
     */
    public String[] getExtendMessage()
    {
        if (extendMessage == null)
            return new String[0];
        return extendMessage.trim().split("\n");
    }

    public String getNoSimCard()
    {
        return TextHelper.orEmpty(noSimCard);
    }

    public String getSignalInterference()
    {
        return TextHelper.orEmpty(signalInterference);
    }

    public void replace(String s) {
    }
}
