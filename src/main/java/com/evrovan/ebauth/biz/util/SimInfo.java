package com.evrovan.ebauth.biz.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * SIM卡信息 (the SIM card's state and operator), read from the SDK's context
 */
public class SimInfo {

    public static class SimInfoBean {
        public int simState;
        public String simOperator;
        public String simOperatorName;
        public String simCountryIso;

        @Override
        public String toString() {
            return "SimInfoBean{" +
                    "simState=" + simState +
                    ", simOperator='" + simOperator + '\'' +
                    ", simOperatorName='" + simOperatorName + '\'' +
                    ", simCountryIso='" + simCountryIso + '\'' +
                    '}';
        }
    }

    /**
     * The SIM info, or an empty bean (state unknown) before the SDK has a context
     */
    public static SimInfoBean getSimInfoBean() {
        SimInfoBean bean = new SimInfoBean();
        Context context = SessionState.appContext;
        if (context == null) {
            return bean;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return bean;
        }
        bean.simState = tm.getSimState();
        bean.simOperator = tm.getSimOperator();
        bean.simOperatorName = tm.getSimOperatorName();
        bean.simCountryIso = tm.getSimCountryIso();
        return bean;
    }
}
