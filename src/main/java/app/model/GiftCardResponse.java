/*
 * Wraps a list of Coupon gift cards together with a guide link and a help link.
 */
package app.model;

import java.util.List;

import app.util.TextHelper;

public class GiftCardResponse {

    public List<Coupon> giftCards;

    public String getLink;

    public String guideLink;

    public List<Coupon> getData() {
        return giftCards;
    }

    public String getGuideLink() {
        return TextHelper.orEmpty(guideLink);
    }

    /**
     * The help link is read from the field named getLink.
     */
    public String getHelpLink() {
        return TextHelper.orEmpty(getLink);
    }

}
