// Stand-in for the renamed JusTalk-style VoIP cloud SDK (com.cyvabex.cloud, native, not served):
// the result and id constants the callers compare against.
package com.cyvabex.cloud.lemon;

public class MtcConstants {
    public static final int ZOK = 0;
    public static final int INVALIDID = -1;
}
