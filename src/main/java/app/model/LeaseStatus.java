/*
 * Reports the lease state of a card and exposes its fields under expiry-oriented getter names.
 */
package app.model;

/**
 * 租赁卡状态
 */

public class LeaseStatus
{
    public byte leaseFlag = 0;
    public String cardNum;
    public long startTime;
    public long endTime;
    public int status;
    public String expireMsg;
    public int remainderDays;

    public boolean isHireModel()
    {
        return leaseFlag != 0;
    }

    public String getSimId()
    {
        return cardNum;
    }

    public long getExpireDateBegin()
    {
        return startTime;
    }

    public long getExpireDateEnd()
    {
        return endTime;
    }

    public int getExpireStatus()
    {
        return status;
    }

    public String getExpireMsg()
    {
        return expireMsg;
    }

    public int getHireRemainingDays()
    {
        return remainderDays;
    }

    /**
     * Status -1 or 3 counts as locked; every other value, including 0, does not.
     */
    public boolean isLocked()
    {
        return status == -1 || status == 3;
    }
}
