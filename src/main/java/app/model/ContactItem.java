/*
 * Holds one contact: a name, an initial letter and any number of phone entries, each number paired
 * with a resource id. Every constructor and addPhone skip empty numbers. ContactPhone strips
 * brackets and spaces from a number when it is stored.
 */
package app.model;

import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;

import app.util.TextHelper;

public class ContactItem {

    /**
     * A regex character class matching '[', ']' and space; ContactPhone deletes every match.
     */
    public static final String REG = "[\\[\\] ]";

    public List<ContactPhone> phones = new LinkedList<>();
    public char initial;
    public String name;

    public ContactItem() {
    }

    public ContactItem(String name, String phone) {
        this.name = name;
        if (!TextUtils.isEmpty(phone)) {
            this.phones.add(new ContactPhone(phone, 0));
        }
    }

    public ContactItem(char initial, String name, String phone, int resId) {
        this.initial = initial;
        this.name = name;
        if (!TextUtils.isEmpty(phone)) {
            this.phones.add(new ContactPhone(phone, resId));
        }
    }

    public void addPhone(String phone, int resId) {
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        this.phones.add(new ContactPhone(phone, resId));
    }

    public String getFirstPhoneNumber() {
        // Returns "" when there are no phones; the null check also covers the public field being
        // reassigned to null.
        if (phones == null || phones.size() == 0) {
            return "";
        }

        return TextHelper.nullToEmpty(phones.get(0).number);
    }

    public char getInitial() {
        return initial;
    }

    public String getName() {
        return TextHelper.nullToEmpty(name);
    }

    public List<ContactPhone> getPhone() {
        return phones;
    }

    public int size() {
        return phones.size();
    }

    public static class ContactPhone {
        public int resId;
        public String number;

        public ContactPhone(String number, int resId) {
            this.resId = resId;
            // A null number stays null; otherwise, for example, "[138 000]" becomes "138000".
            if (number != null)
                this.number = number.replaceAll(REG, "");
        }
    }
}
