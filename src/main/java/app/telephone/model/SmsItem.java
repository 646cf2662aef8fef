package app.telephone.model;

/**
 * One SMS of /phoneTrusted/sms/list. The content arrives encrypted (see MessageCipher); the date
 * reads "yyyy-MM-dd HH:mm:ss".
 */
public class SmsItem {
    public String contactsPhone;
    public String date;
    public String content;

    public String getContactsPhone() {
        return contactsPhone;
    }

    public String getDate() {
        return date;
    }

    public String getContent() {
        return content;
    }
}
