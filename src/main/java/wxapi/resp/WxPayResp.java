/*
 * Payment response from the open SDK. It restores BaseResp's fields plus a prepay id, return key
 * and extra data from a Bundle, reports the pay command type and accepts any arguments.
 */
package wxapi.resp;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class WxPayResp extends BaseResp {

    public String prepayId;
    public String returnKey;
    public String extData;

    public WxPayResp() {
    }

    public WxPayResp(Bundle bundle) {
        fromBundle(bundle);
    }

    @Override
    public void fromBundle(Bundle bundle) {
        super.fromBundle(bundle);

        // Bundle.getString returns null for an absent key, so a missing entry leaves its field
        // null.
        prepayId = bundle.getString("_wxapi_payresp_prepayid");
        returnKey = bundle.getString("_wxapi_payresp_returnkey");
        extData = bundle.getString("_wxapi_payresp_extdata");
    }

    @Override
    public int getType() {
        return ConstantsAPI.COMMAND_PAY_BY_WX;
    }

    @Override
    public boolean checkArgs() {
        return true;
    }
}
