/*
 * Pairs a header object with a body holding Code and Desc; toString includes both through their
 * own toString methods.
 */
package com.evrovan.ebauth.biz.bean;

public class errorBody {
    public header Header;
    public body Body;

    public header getHeader() {
        return Header;
    }

    public void setHeader(header header) {
        this.Header = header;
    }

    public body getBody() {
        return Body;
    }

    public void setBody(body body) {
        this.Body = body;
    }

    @Override
    public String toString() {
        return "errorBody{" +
                "Header=" + Header +
                ", Body=" + Body +
                '}';
    }
}
