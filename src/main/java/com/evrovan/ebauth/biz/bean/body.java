/*
 * Holds the Code and Desc strings of an error body, with accessors and a toString for logging.
 */
package com.evrovan.ebauth.biz.bean;

public class body {

    public String Code;
    public String Desc;

    public String getCode() {
        return Code;
    }

    public String getDesc() {
        return Desc;
    }

    public void setCode(String code) {
        this.Code = code;
    }

    public void setDesc(String desc) {
        this.Desc = desc;
    }

    @Override
    public String toString() {
        return "Body{" +
                "code='" + Code + '\'' +
                ", desc='" + Desc + '\'' +
                '}';
    }
}
