/*
 * Holds one call record as two strings, a call time and a contact phone number, read and written
 * through plain getters and setters.
 */
package app.telephone.model;

public class CallContact {
    public String callTime;
    public String contactsPhone;

    public String getCallTime() {
        return this.callTime;
    }

    public String getContactsPhone() {
        return this.contactsPhone;
    }

    public void setCallTime(String callTime) {
        this.callTime = callTime;
    }

    public void setContactsPhone(String contactsPhone) {
        this.contactsPhone = contactsPhone;
    }
}
