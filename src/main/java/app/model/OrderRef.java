package app.model;

import n1.TextHelper;

public class OrderRef {

    public String orderCode;
    public String id;

    public String getOrderCode () {
        return TextHelper.b(orderCode);
    }

    public String getId () {
        return TextHelper.b(id);
    }

    /**
     * Kept as a string with no getter, so callers read it directly.
     */
    public String delaySecs;
}
