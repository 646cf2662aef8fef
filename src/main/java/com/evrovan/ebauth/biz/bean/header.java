package com.evrovan.ebauth.biz.bean;

/**
 * The Header part of an error reply {Header, Body{Code, Desc}}; the callers read only its Body.
 */
public class header {

    @Override
    public String toString() {
        return "Header{}";
    }
}
