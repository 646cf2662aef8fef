/*
 * Holds a user's nickname, avatar URL, signature, email and saved address count; setters store
 * values as given, and most string getters route through TextHelper.orEmpty.
 */
package app.model;

import app.util.TextHelper;

public class UserProfile {
    public String nickName;
    public String headImg;
    public String signature;
    public String email;
    /**
     * A plain int count with no bounds check, so setAddressNum accepts negative values.
     */
    public int addressNum;

    public String getHeadImg() {
        return TextHelper.orEmpty(headImg);
    }

    public void setHeadImg (String img) {
        headImg = img;
    }

    public String getNickName() {
        return TextHelper.orEmpty(nickName);
    }

    public void setNickName (String name) {
        nickName = name;
    }

    /**
     * Returns the raw field, unlike the other string getters, which go through TextHelper.orEmpty.
     */
    public String getSignature() {
        return signature;
    }

    public void setSignature (String sign) {
        signature = sign;
    }

    public String getEmail() {
        return TextHelper.orEmpty(email);
    }

    public void setEmail (String mail) {
        email = mail;
    }

    public int getAddressNum() {
        return addressNum;
    }

    public void setAddressNum (int num) {
        addressNum = num;
    }

    /**
     * Falls back to Object.toString, the class name and identity hash.
     */
    @Override
    public String toString() {
        return super.toString();
    }
}
