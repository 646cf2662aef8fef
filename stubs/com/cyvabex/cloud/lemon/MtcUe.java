// Stand-in for the renamed JusTalk-style VoIP cloud SDK (com.cyvabex.cloud, native, not served):
// the user status update, answered with MtcUeSetStatusOkNotification while logged in.
package com.cyvabex.cloud.lemon;

public class MtcUe {
    public static int Mtc_UeSetStatus(int type, String name, String value) {
        if (MtcApi.cliState != MtcApi.STATE_LOGINED) {
            return 1;
        }
        MtcApi.notify("MtcUeSetStatusOkNotification", MtcApi.json(name, value), 0);
        return MtcConstants.ZOK;
    }
}
