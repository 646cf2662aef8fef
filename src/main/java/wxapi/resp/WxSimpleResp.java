/*
 * Generic response restored from a Bundle with only BaseResp's fields.
 */
package wxapi.resp;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class WxSimpleResp extends BaseResp {

    public WxSimpleResp(Bundle bundle) {
        fromBundle(bundle);
    }

    @Override
    public void fromBundle(Bundle bundle) {
        super.fromBundle(bundle);
    }

    @Override
    public int getType() {
        // Reports the unknown-command type, and checkArgs accepts any contents.
        return ConstantsAPI.COMMAND_UNKNOWN;
    }

    @Override
    public boolean checkArgs() {
        return true;
    }
}
