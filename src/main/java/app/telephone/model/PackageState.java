/*
 * Groups a user's packages into three parts: a list of effective packages, a list of failed
 * packages, and one present-package summary with remaining minutes and an expiry count. Times,
 * counts and minutes are kept as raw strings, and only the activeStatus fields are ints. Status
 * codes are declared as constants, but no method here reads or checks them. Each part is reached
 * through a plain getter and setter that returns the stored reference, so any part is null until
 * it is set.
 */
package app.telephone.model;

import java.util.List;

public class PackageState {
    /**
     * Codes meant for activeStatus; nothing in this class compares against them, so any int is
     * stored as given.
     */
    public static final int HAS_ACTIVE = 2;
    public static final int UNUSED = 3;
    public static final int UN_ACTIVE = 1;
    public List<ActivePackage2> effectivePackages;
    public List<FailedPackage> failurePackages;
    public PackageSurplus presentPackages;

    /**
     * An effective package with purchase, activation-validity and expiry times as strings, an
     * order code, a name and an int status.
     */
    public static class ActivePackage2 {
        public String activeValidTime;
        public String buyTime;

        /**
         * Defaults to 0 when never set, which matches none of the codes above.
         */
        public int activeStatus;
        public String expireTime;

        public int getActiveStatus() {
            return this.activeStatus;
        }

        public String getActiveValidTime() {
            return this.activeValidTime;
        }

        public String getBuyTime() {
            return this.buyTime;
        }

        public String getExpireTime() {
            return this.expireTime;
        }

        public String getOrderCode() {
            return this.orderCode;
        }

        public String getPackageName() {
            return this.packageName;
        }

        public void setActiveStatus(int activeStatus) {
            this.activeStatus = activeStatus;
        }

        public void setActiveValidTime(String activeValidTime) {
            this.activeValidTime = activeValidTime;
        }

        public void setBuyTime(String buyTime) {
            this.buyTime = buyTime;
        }

        public void setExpireTime(String expireTime) {
            this.expireTime = expireTime;
        }

        public void setOrderCode(String orderCode) {
            this.orderCode = orderCode;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        /**
         * Declared after the accessors but still ordinary instance fields, read and written by
         * getOrderCode and getPackageName above.
         */
        public String orderCode;
        public String packageName;
    }

    /**
     * A failed package with the same fields as ActivePackage2 except for the activation validity
     * time.
     */
    public static class FailedPackage {

        public int activeStatus;
        public String buyTime;

        public int getActiveStatus() {
            return this.activeStatus;
        }

        public String getBuyTime() {
            return this.buyTime;
        }

        public String getExpireTime() {
            return this.expireTime;
        }

        public String getOrderCode() {
            return this.orderCode;
        }

        public String getPackageName() {
            return this.packageName;
        }

        public void setActiveStatus(int activeStatus) {
            this.activeStatus = activeStatus;
        }

        public void setBuyTime(String buyTime) {
            this.buyTime = buyTime;
        }

        public void setExpireTime(String expireTime) {
            this.expireTime = expireTime;
        }

        public void setOrderCode(String orderCode) {
            this.orderCode = orderCode;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public String expireTime;
        public String orderCode;
        public String packageName;
    }

    /**
     * The single present-package summary; surplusMin and expireNum are strings, so counts are not
     * parsed or range-checked here.
     */
    public static class PackageSurplus {
        public String expireNum;
        public String packageName;
        public String surplusMin;

        public String getExpireNum() {
            return this.expireNum;
        }

        public String getPackageName() {
            return this.packageName;
        }

        public String getSurplusMin() {
            return this.surplusMin;
        }

        public void setExpireNum(String expireNum) {
            this.expireNum = expireNum;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public void setSurplusMin(String surplusMin) {
            this.surplusMin = surplusMin;
        }
    }

    /**
     * Returns the stored list itself, not a copy, or null when nothing has been set.
     */
    public List<ActivePackage2> getEffectivePackages() {
        return this.effectivePackages;
    }

    public List<FailedPackage> getFailurePackages() {
        return this.failurePackages;
    }

    public PackageSurplus getPresentPackages() {
        return this.presentPackages;
    }

    public void setEffectivePackages(List<ActivePackage2> effectivePackages) {
        this.effectivePackages = effectivePackages;
    }

    public void setFailurePackages(List<FailedPackage> failurePackages) {
        this.failurePackages = failurePackages;
    }

    public void setPresentPackages(PackageSurplus presentPackages) {
        this.presentPackages = presentPackages;
    }
}
