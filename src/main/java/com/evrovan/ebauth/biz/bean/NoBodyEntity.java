package com.evrovan.ebauth.biz.bean;

/**
 * 无响应体接口的返回类型 (the reply of a call whose answer has no body)
 */
public class NoBodyEntity {
}
