/*
 * Holds the login-authorization request and its reply in one object: the first nine fields are set
 * before sending and the last six are read from the reply. Request fields have only setters and
 * reply fields only getters, except description, which has both.
 */
package com.evrovan.ebauth.biz.json.request;

/**
 * 用户登录授权 / 通用秒认证 request body, and its reply
 * {code, subcode, description, deadline, authcode, smsencrypkey}
 */
public class UserAuth {
    public String bindnumber;
    public String verificationcode;
    public String locationinfo;
    public String device_name;
    public String device_version;
    public String imei;
    public String device_type;
    public String sms_rsaencryptionkey;
    public String token;

    /**
     * No setter here writes code, subcode, deadline, authcode or smsencrypkey; being public, they
     * are filled only by direct assignment.
     */
    public String code;
    public String subcode;
    public String description;
    public String deadline;
    public String authcode;
    public String smsencrypkey;

    public void setBindnumber(String bindnumber) {
        this.bindnumber = bindnumber;
    }

    public void setVerificationcode(String verificationcode) {
        this.verificationcode = verificationcode;
    }

    public void setLocationinfo(String locationinfo) {
        this.locationinfo = locationinfo;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public void setDevice_version(String device_version) {
        this.device_version = device_version;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    public void setSms_rsaencryptionkey(String sms_rsaencryptionkey) {
        this.sms_rsaencryptionkey = sms_rsaencryptionkey;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getCode() {
        return code;
    }

    public String getSubcode() {
        return subcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDeadline() {
        return deadline;
    }

    public String getAuthcode() {
        return authcode;
    }

    public String getSmsencrypkey() {
        return smsencrypkey;
    }

    /**
     * A null secret prints as null and any other value as six asterisks, so a log shows whether it
     * was set but not its length; authcode and smsencrypkey are left out entirely.
     */
    @Override
    public String toString() {
        // The verification code and the token are not printed.
        return "UserAuth{" +
                "bindnumber='" + bindnumber + '\'' +
                ", verificationcode=" + (verificationcode == null ? "null" : "'******'") +
                ", locationinfo='" + locationinfo + '\'' +
                ", device_name='" + device_name + '\'' +
                ", device_version='" + device_version + '\'' +
                ", imei='" + imei + '\'' +
                ", device_type='" + device_type + '\'' +
                ", sms_rsaencryptionkey='" + sms_rsaencryptionkey + '\'' +
                ", token=" + (token == null ? "null" : "'******'") +
                ", code='" + code + '\'' +
                ", subcode='" + subcode + '\'' +
                ", description='" + description + '\'' +
                ", deadline='" + deadline + '\'' +
                '}';
    }
}
