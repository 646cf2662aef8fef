// Stand-in for the renamed JusTalk-style VoIP cloud SDK (com.cyvabex.cloud, native, not served):
// the current profile user kept for auto-login.
package com.cyvabex.cloud.lemon;

public class MtcProvDb {
    public static String Mtc_ProvDbGetCurProfUser() {
        return MtcApi.curProfUser;
    }

    public static int Mtc_ProvDbSetCurProfUser(String user) {
        MtcApi.curProfUser = user;
        return MtcConstants.ZOK;
    }
}
