/*
 * Asks for a six-digit code in password mode. Once at least six characters are entered and a
 * package id came in the arguments, it passes the id, the code and the source type to
 * AccountMergeHelper.confirmMerge.
 */
package app.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.tuo.customview.VerificationCodeView;
import com.elmevik.ws.myapp.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import app.account.AccountMergeHelper;
import app.base.BaseFragment;

@ContentView(R.layout.fragment_valid_walletpwd)
public class WalletPasswordFragment2 extends BaseFragment {
    @ViewInject(R.id.input)
    public VerificationCodeView verificationInput;
    public String packageId;
    public String sourceType;

    @Override
    public int getTitleRes() {
        return R.string.valid_wallet_pwd_title;
    }

    @Override
    public void initViews(View rootView) {
        super.initViews(rootView);
        // Arguments may be missing; then packageId stays null and finishing the input does
        // nothing.
        Bundle bundle = getArguments();
        if (bundle != null) {
            packageId = bundle.getString("en_id");
            sourceType = bundle.getString("source_type");
        }
        // The length check in inputComplete relies on this same count of 6.
        verificationInput.setEtNumber(6);
        verificationInput.setPwdMode(true);
        verificationInput.setInputCompleteListener(new VerificationCodeView.InputCompleteListener() {
            @Override
            public void inputComplete() {
                //在此处理验证码监听
                if (verificationInput.getInputContent().length() >= 6 && !TextUtils.isEmpty(packageId)) {
                    AccountMergeHelper helper = new AccountMergeHelper(getActivity());
                    helper.confirmMerge(packageId, verificationInput.getInputContent(), sourceType);
                }
            }

            @Override
            public void deleteContent() {

            }
        });
    }

    @Override
    public int getStatsIdRes() {
        return 177;
    }
}
