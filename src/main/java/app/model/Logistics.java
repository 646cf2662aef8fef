/*
 * Names one logistics carrier by its code and name.
 */
package app.model;

import app.util.TextHelper;

public class Logistics
{
    public String logisticsCode;
    public String logisticsName;

    public String getLogisticsCode()
    {
        return TextHelper.orEmpty(logisticsCode);
    }

    public String getLogisticsName()
    {
        return TextHelper.orEmpty(logisticsName);
    }

    public void setLogisticsCode(String logisticsCode)
    {
        this.logisticsCode = logisticsCode;
    }

    public void setLogisticsName(String logisticsName)
    {
        this.logisticsName = logisticsName;
    }

    public String getName()
    {
        return TextHelper.orEmpty(logisticsName);
    }

    /**
     * Returns the same empty-safe name as getName and getLogisticsName, so string conversion never
     * yields null.
     */
    @Override
    public String toString()
    {
        return getName();
    }
}
