/*
 * Carries an audit status code, its display name and the AuthItem entries under review, as plain
 * fields with accessors.
 */
package app.model;

import java.util.List;

import app.util.TextHelper;

public class AuditInfo {

    public int auditStatus;

    public String auditStatusName;

    public List<AuthItem> authentications;

    public int getAuditStatus() {
        return auditStatus;
    }

    /**
     * Only the name passes through TextHelper.orEmpty. getAuthentications returns the stored list
     * as is, so it may be null.
     */
    public String getAuditStatusName() {
        return TextHelper.orEmpty(auditStatusName);
    }

    public List<AuthItem> getAuthentications() {
        return authentications;
    }

    public void setAuditStatus(int auditStatus) {
        this.auditStatus = auditStatus;
    }

    public void setAuditStatusName(String auditStatusName) {
        this.auditStatusName = auditStatusName;
    }

    public void setAuthentications(List<AuthItem> authentications) {
        this.authentications = authentications;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
