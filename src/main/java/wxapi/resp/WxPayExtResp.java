/*
 * Payment response restored from a Bundle with exactly WxPayResp's fields.
 */
package wxapi.resp;

import android.os.Bundle;

public class WxPayExtResp extends WxPayResp {

    public WxPayExtResp(Bundle bundle) {
        fromBundle(bundle);
    }

    @Override
    public void fromBundle(Bundle bundle) {
        super.fromBundle(bundle);
    }
}
