/*
 * Carries the verification-code request fields out and the reply's code and description back in
 * one object. Request fields have only setters, while code and description have getters and
 * setters. All fields are public.
 */
package com.evrovan.ebauth.biz.json.request;

/**
 * 获取验证码 request body, and its reply {code, description}
 */
public class AuthCode {
    public String bindnumber;
    public String device_type;
    public String imei;
    public String code;
    public String description;

    public void setBindnumber(String bindnumber) {
        this.bindnumber = bindnumber;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        // Prints all five fields as they are; a null field shows as 'null' inside the quotes.
        return "AuthCode{" +
                "bindnumber='" + bindnumber + '\'' +
                ", device_type='" + device_type + '\'' +
                ", imei='" + imei + '\'' +
                ", code='" + code + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
