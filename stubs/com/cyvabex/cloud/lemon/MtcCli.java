// Stand-in for the renamed JusTalk-style VoIP cloud SDK (com.cyvabex.cloud, native, not served):
// client state (-2 idle, 2 logged in), wake-up and network changes.
package com.cyvabex.cloud.lemon;

public class MtcCli {
    public static int Mtc_CliGetState() {
        return MtcApi.cliState;
    }

    public static int Mtc_CliWakeup(boolean wakeup) {
        return MtcConstants.ZOK;
    }

    public static int Mtc_CliNetworkChanged(int type) {
        return MtcConstants.ZOK;
    }
}
