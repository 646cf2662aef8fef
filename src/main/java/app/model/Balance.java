/*
 * Holds a balance amount and days-to-expiry as strings; each getter passes its field through
 * TextHelper.orEmpty.
 */
package app.model;

import app.util.TextHelper;

public class Balance {

    public String amount;

    public String expireDays;

    public String getAmount() {
        return TextHelper.orEmpty(amount);
    }

    public String getExpireDays() {
        return TextHelper.orEmpty(expireDays);
    }
}
