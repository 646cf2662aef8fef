package wxapi.resp;

import android.os.Bundle;

import wxapi.base.WxBaseResp;

/**
 * Response that reads only the base fields from its Bundle.
 */
public class WxSimpleResp extends WxBaseResp {

    public WxSimpleResp(Bundle bundle) {
        fromBundle(bundle);
    }

    @Override
    public void fromBundle(Bundle bundle) {
        super.fromBundle(bundle);
    }
}
