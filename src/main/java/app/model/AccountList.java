/*
 * Wraps a tip string and a list of account entries; an AccountEntry can be built from an account
 * id plus a UserProfile, copying its display fields.
 */
package app.model;

import java.util.List;

import app.util.TextHelper;

public class AccountList {
    public String tips;

    public String getTips() {
        return TextHelper.orEmpty(tips);
    }

    /**
     * True when the list is null or has no elements, so check this before iterating what
     * getAccount returns.
     */
    public boolean isEmpty() {
        return accountList == null || accountList.size() <= 0;
    }

    public List<AccountEntry> accountList;

    /**
     * Returns the list as stored, which stays null until a list is assigned to the field.
     */
    public List<AccountEntry> getAccount() {
        return accountList;
    }

    public static class AccountEntry {
        public String accountId;

        public String getAccountId() {
            return TextHelper.orEmpty(accountId);
        }

        public String username;
        public String headImg;
        public String signature;

        public String getHeadImg() {
            return TextHelper.orEmpty(headImg);
        }

        public String getUsername() {
            return TextHelper.orEmpty(username);
        }

        /**
         * Returns the field as stored, without TextHelper.orEmpty, unlike the other getters.
         */
        public String getSignature() {
            return signature;
        }

        public AccountEntry() {

        }

        /**
         * A null profile leaves the display fields null; otherwise username and headImg take the
         * profile getters' TextHelper.orEmpty results, while signature takes the profile's raw
         * field.
         */
        public AccountEntry(String aid, UserProfile profile) {
            accountId = aid;
            if (profile != null) {
                username = profile.getNickName();
                headImg = profile.getHeadImg();
                signature = profile.getSignature();
            }
        }
    }


}
