/*
 * Holds a dated list of bills with bounds-checked access by position. The nested Bill getters turn
 * missing text fields into empty strings through TextHelper.orEmpty, while numeric fields are
 * returned as stored.
 */
package app.model;

import java.util.List;

import app.util.TextHelper;

public class BillList
{

    public String date;
    public List<Bill> bills;

    public String getDate()
    {
        return TextHelper.orEmpty(date);
    }

    /**
     * Returns the list as stored, so it can be null; callers that index into it should prefer
     * getItem.
     */
    public List<Bill> getBills()
    {
        return bills;
    }

    /**
     * Returns null instead of throwing when the list is null or the position falls outside
     * 0..size-1; for example, position 3 on a three-item list gives null.
     */
    public Bill getItem(int position)
    {
        if (bills != null && position >= 0 && position < bills.size()) {
            return bills.get(position);
        }
        return null;
    }


    public static class Bill
    {

        public String id;
        public String amount;
        public String billName;
        public long createTime;
        public String currency;
        public String orderCode;
        public int orderType;

        public String getId() {
            return TextHelper.orEmpty(id);
        }

        public String getAmount()
        {
            return TextHelper.orEmpty(amount);
        }

        public String getBillName()
        {
            return TextHelper.orEmpty(billName);
        }

        public long getCreateTime()
        {
            return createTime;
        }

        public String getCurrency()
        {
            return TextHelper.orEmpty(currency);
        }

        public String getOrderCode()
        {
            return TextHelper.orEmpty(orderCode);
        }

        public int getOrderType()
        {
            return orderType;
        }
    }
}
