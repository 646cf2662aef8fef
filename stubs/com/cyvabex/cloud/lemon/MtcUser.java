// Stand-in for the renamed JusTalk-style VoIP cloud SDK (com.cyvabex.cloud, native, not served):
// forms a user URI from an id type and an id ("type:id").
package com.cyvabex.cloud.lemon;

public class MtcUser {
    public static String Mtc_UserFormUri(int type, String id) {
        return type + ":" + id;
    }
}
