/*
 * Shows the pay-password settings. load fetches the account flags from the wallet endpoint, keeps
 * the first item in walletInfo and updates the set-password row. The change and forget actions
 * open their screens only when walletInfo reports a password; until load succeeds walletInfo is
 * null and they show a tip instead. When any screen started from here returns RESULT_OK, the
 * hosting activity finishes.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.base.widget.SettingItem;
import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.myapp.R;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.model.AccountFlags;
import app.model.ApiResult;
import app.util.PayRequests;

import org.xutils.HttpManager;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_wallet_pay_manage)
public class WalletPayManageFragment extends BaseFragment
{
    @ViewInject(R.id.btn_set_password)
    public SettingItem passwordSetting;
    public AccountFlags walletInfo;

    /**
     * Setting a password always opens its screen; refreshPasswordStatus disables that row once a
     * password exists.
     */
    @Event({R.id.btn_change_password , R.id.btn_forget_password, R.id.btn_set_password})
    private void onClick(View v){
        switch (v.getId()){
            case R.id.btn_set_password:
                startDetailForResult(WalletPasswordFragment.class, 0, null);
            break;
            case R.id.btn_change_password:
                if ( walletInfo != null && walletInfo.isHasPwd() )
                    startDetailForResult(ChangePayPasswordFragment.class, 0, null);
                else
                    Toast.makeText(getContext(), getString(R.string.notpsd_change_tip), Toast.LENGTH_SHORT).show();
            break;

            case R.id.btn_forget_password:
                if ( walletInfo != null && walletInfo.isHasPwd())
                    startDetailForResult(ForgetPasswordActivity.class, 0, null);
                else
                    Toast.makeText(getContext(), getString(R.string.notpsd_forget_tip), Toast.LENGTH_SHORT).show();
            break;
        }
    }

    @Override public void initViews(View view) {
        super.initViews(view);
    }

    @Override public void load(HttpManager http) {
        super.load(http);

        String url = "https://api.appservice.example/wallet/manage";
        RequestParams rp = PayRequests.buildPayParams(url);
        http.post(rp, new JsonCallback(this, url){
            @Override public void onSuccess(String result) {
                super.onSuccess(result);
                ApiResult rt = gson.fromJson(result,
                        new TypeToken<ApiResult<AccountFlags>>(){}.getType());
                if( rt != null && rt.isSuccess() ) {
                    walletInfo = (AccountFlags) rt.getFirstItem();
                    refreshPasswordStatus();
                }else{
                    super.onSuccessFail(rt);
                }
            }
        });
    }

    /**
     * Does nothing before load has set walletInfo. With a password, the row is disabled and
     * labelled as set; otherwise it is enabled with the not-set tip.
     */
    public final void refreshPasswordStatus(){
        if(walletInfo == null) return;

        walletInfo.isBindPhone();
        if( walletInfo.isHasPwd() ){
            passwordSetting.setEnabled(false);
            passwordSetting.setTipText(R.string.haspsd);
        }else{
            passwordSetting.setEnabled(true);
            passwordSetting.setTipText(R.string.notpsd);
        }
    }

    /**
     * Any RESULT_OK closes the activity whatever the request code, and all three screens opened
     * here use request code 0.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(resultCode == Activity.RESULT_OK){
            Activity act = getActivity();
            if(act != null) act.finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public int getTitleRes() {
        return R.string.wallet_pay_manager;
    }

    @Override public int getStatsIdRes() {
        return 160;
    }
}
