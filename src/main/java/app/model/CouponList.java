/*
 * Wraps a coupon list with its rule title and content; the rule getters go through
 * TextHelper.orEmpty, while getData returns the list reference as it is, possibly null.
 */
package app.model;

import java.util.List;

import app.util.TextHelper;

public class CouponList {
    public List<Coupon2> coupons;
    public String ruleContent;
    public String ruleTitle;

    public List<Coupon2> getData() {
        return coupons;
    }

    public String getRuleContent() {
        return TextHelper.orEmpty(ruleContent);
    }

    public String getRuleTitle() {
        return TextHelper.orEmpty(ruleTitle);
    }
}
