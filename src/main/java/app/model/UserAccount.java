/*
 * Stores the signed-in account in the xUtils table "token", with its annotated fields mapped to
 * named columns. Equality and hash code use only the access token, while equalsAccessId compares
 * account ids ignoring case. Flag helpers decode the raw receiveFlag, mac, voipFlag and
 * accountStatus values. Switching VoIP off through setVoipFlag also drops the stored VoIP token.
 */
package app.model;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 账号信息格式 ("nickname": "哈哈", "userName": "hahahah")
 */
@Table(name = "token")
public class UserAccount {

    public UserAccount() {
    }

    @Column(name = "voip")
    public byte     voipFlag;
    @Column(name = "voip_token")
    public String   voipToken;
    @Column(name = "accountId")
    public String   accountId;
    public String   countryId;
    public String   countryCode;
    @Column(isId = true, name = "_id")
    public int      id = 0;
    @Column(name = "username")
    public String   username;
    @Column(name = "status")
    public String   accountStatus;
    @Column(name = "nickname")
    public String   nickname;
    public String   userName;
    @Column(name = "token")
    public String   accessToken;                  // 访问令牌
    public String   mergeAccountId;
    @Column(name = "userflag")
    public String   receiveFlag;
    public String   mac;
    public String   simVersion;

    @Override
    public boolean equals(@Nullable Object o) {
        if (o == null) {
            return false;
        }
        UserAccount other = (UserAccount) o;
        // TextUtils.equals counts two null tokens as equal, so two accounts without a token match
        // each other.
        return TextUtils.equals(accessToken, other.accessToken);
    }

    @Override
    public int hashCode() {
        // Kept in step with equals: a null token hashes to 0.
        return accessToken == null ? 0 : accessToken.hashCode();
    }

    public boolean equalsAccessId(@Nullable Object o) {
        if (o == null) {
            return false;
        }
        // A null accountId on this side always gives false, even when the other side's is also
        // null. The comparison ignores letter case.
        return accountId != null && accountId.equalsIgnoreCase(((UserAccount) o).accountId);
    }


    public String getAccessToken() {
        return accessToken;
    }

    public String getAccountId() {
        // A null accountId is returned as "", unlike most other getters here, which return their
        // field raw.
        return accountId == null ? "" : accountId;
    }

    public String getAccountStatus() {
        return accountStatus;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryId() {
        return countryId;
    }

    public int getId() {
        return id;
    }

    public String getMergeAccountId() {
        return mergeAccountId;
    }

    public String getNickname() {
        // Falls back to username, the field stored in a column, not to the separate userName
        // field.
        return nickname == null ? username : nickname;
    }

    public String getUserName() {
        return userName;
    }

    public String getUsername() {
        return username;
    }

    public String getVoipToken() {
        return voipToken == null ? "" : voipToken;
    }

    public boolean enableReceivePackage() {
        // This is true when receiveFlag is null or empty, while hasReceivePackage needs "y" in
        // either case. Any other non-empty value makes both false.
        return TextUtils.isEmpty(receiveFlag);
    }

    public boolean hasReceivePackage() {
        return "y".equalsIgnoreCase(receiveFlag);
    }


    public boolean isNoBindCard() {
        // An empty or null mac is read as having no bound card.
        return TextUtils.isEmpty(mac);
    }

    public boolean isVoipOpend() {
        // Only voipFlag 1 counts as open; any other value means closed.
        return voipFlag == 1;
    }

    public void setId(int id) {
        this.id = id;
    }


    public void setMergeAccountId(String mergeAccountId) {
        this.mergeAccountId = mergeAccountId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }


    /** 是否有资格收取流量包 */
    public void setReceiveFlag(String receiveFlag) {
        this.receiveFlag = receiveFlag;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setVoipFlag(boolean voipOpen) {
        // Turning VoIP off also clears the token, so getVoipToken then returns "".
        if (voipOpen) {
            voipFlag = 1;
        } else {
            voipFlag = 0;
            voipToken = null;
        }
    }

    public void setVoipToken(String token) {
        voipToken = token;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    public boolean validToken() {
        // Only the status "valid", in any letter case, counts as a valid token; null gives false.
        return "valid".equalsIgnoreCase(accountStatus);
    }
}
