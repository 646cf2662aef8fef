package wxapi.resp;

import android.os.Bundle;

import wxapi.base.WxBaseResp;

public class WxPayResp extends WxBaseResp {

    public String prepayId;
    public String returnKey;
    public String extData;

    /**
     * Leaves every field unset until fromBundle is called.
     */
    public WxPayResp() {
    }

    public WxPayResp(Bundle bundle) {
        fromBundle(bundle);
    }

    @Override
    public void fromBundle(Bundle bundle) {
        // Base fields are read first; pay keys missing from the bundle leave fields null.
        super.fromBundle(bundle);

        prepayId = bundle.getString("_wxapi_payresp_prepayid");
        returnKey = bundle.getString("_wxapi_payresp_returnkey");
        extData = bundle.getString("_wxapi_payresp_extdata");
    }
}
