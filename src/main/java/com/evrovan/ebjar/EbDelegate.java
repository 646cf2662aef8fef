package com.evrovan.ebjar;

/**
 * SDK-wide init state read by the login, codec and call methods; it takes the value
 * EbLoginDelegate.init returns (EbLoginDelegate.InitStat).
 */
public class EbDelegate {
    public static int sInitState = EbLoginDelegate.InitStat.Meb_INIT_FAIL;
}
