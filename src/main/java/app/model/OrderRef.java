/*
 * Holds an order code, id and delay as strings; delaySecs has no getter and is read directly.
 */
package app.model;

import app.util.TextHelper;

public class OrderRef {

    public String orderCode;
    public String id;

    public String getOrderCode () {
        return TextHelper.orEmpty(orderCode);
    }

    public String getId () {
        return TextHelper.orEmpty(id);
    }

    public String delaySecs;
}
