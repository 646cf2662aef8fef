/*
 * Tracks the plan chosen for a phone number; a flag above 0 marks a successful choice.
 */
package app.model;

import android.text.TextUtils;

public class PlanSelection
{
    public byte flag;
    public String phoneNumber;
    public String operator;
    public String item;
    public String itemName;
    public String price;
    public String orderCode;

    // 是否选择成功
    public boolean isValid()
    {
        // A price is also required, so flag 1 with an empty price is still invalid.
        return flag > 0 && !TextUtils.isEmpty(price);
    }

    /**
     * A null selection or an empty phone number sets flag to -1 so that isValid fails; otherwise
     * it copies the selection's fields but leaves orderCode unchanged.
     */
    public void select(PlanSelection selection, String phoneNumber)
    {
        if (selection == null || TextUtils.isEmpty(phoneNumber)) {
            this.flag = -1;
            return;
        }

        this.flag = selection.flag;
        this.phoneNumber = phoneNumber;
        this.item = selection.item;
        this.itemName = selection.itemName;
        this.operator = selection.operator;
        this.price = selection.price;
    }

    public void setValid(boolean valid)
    {
        this.flag = valid?(byte)1:0;
    }
}
