/*
 * Holds a user's package state, with int status codes read through boolean helpers and the phone
 * number, remaining minutes and remaining SMS kept as text.
 */
package app.telephone.model;

import app.util.TextHelper;

public class UserPackageStatus {
    public String mtSmsRemain;

    public int packageStatus;
    public int isQualifiede;

    public String phoneNum;

    public String surplusMin;
    public String tips;
    public int trustedStatus;

    public String getMtSmsRemain() {
        return TextHelper.valueOrDefault(this.mtSmsRemain, "0");
    }

    public String getNotSupportRegisterTips() {
        return TextHelper.orEmpty(tips);
    }

    public int getPackageStatus() {
        return packageStatus;
    }

    public String getPhoneNum() {
        return this.phoneNum;
    }

    public String getSurplusMin() {
        return TextHelper.valueOrDefault(surplusMin, "0");
    }

    public int getTrustedStatus() {
        return this.trustedStatus;
    }

    /**
     * Codes 3 and 4 both count as active; any other value, including the unset 0, does not.
     */
    public boolean isPackageActived() {
        return this.packageStatus == 3 || this.packageStatus == 4;
    }

    public boolean isTrusted() {
        // Only 1 counts as trusted.
        return this.trustedStatus == 1;
    }

    public boolean notSupportRegist() {
        // True for any value but 1, so the unset default 0 reads as not supported.
        return this.isQualifiede != 1;
    }

    public void setTrustedStatus(int i) {
        this.trustedStatus = i;
    }
}
