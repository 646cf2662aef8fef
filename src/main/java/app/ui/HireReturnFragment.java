/*
 * Lets the user start returning a leased card whose number arrives as the en_simid argument. load
 * asks the server whether the card can be returned and keeps the reply status in returnStatus;
 * status 2 also loads supplement info. The return button's dialog then uses returnStatus to choose
 * between the renew dialog and CheckFragment.
 */
package app.ui;

import android.view.View;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.myapp.R;

import java.lang.reflect.Type;

import org.xutils.HttpManager;
import org.xutils.view.annotation.ContentView;

import app.base.JsonCallback;
import app.dialog.Dialog2;
import app.dialog.DialogClickListener;
import app.model.ApiResult;
import app.util.PayRequests;
import app.dialog.MessageDialog;

@ContentView(R.layout.fragment_hire_return)
public class HireReturnFragment extends HireFragment {
    public int returnStatus;
    public String cardNum;

    @Override
    public void load(HttpManager httpManager) {
        // returnStatus stays 0 until this check replies, so a dialog tap before then does nothing
        // beyond dismissing.
        super.load(httpManager);
        String url = "https://api.vendor.example/lease/refund/check?cardNum=" + cardNum;
        httpManager.post(PayRequests.buildPayParams(url),
                new JsonCallback(this, url) {
                    @Override
                    public void onSuccess(String result) {
                        super.onSuccess(result);
                        Type type = new TypeToken<ApiResult<Object>>() {
                        }.getType();
                        ApiResult<?> apiResult = gson.fromJson(result, type);
                        // Only a null parse counts as failure; any parsed reply, whatever its
                        // status, is stored.
                        if (apiResult != null) {
                            returnStatus = apiResult.status;
                            if (returnStatus == 2) {
                                loadSupplementInfo(false, cardNum);
                            }
                        } else {
                            super.onSuccessFail(apiResult);
                        }
                    }
                });
    }

    @Override
    public void initViews(View rootView) {
        // cardNum is read before the base setup runs. Its value is the SIM id that
        // HireHomeFragment.openDetailPage passed in.
        cardNum = arguments.getString("en_simid");
        super.initViews(rootView);

        // These inherited fields hold the texts for the base class's payment dialog, changed here
        // to return wording.
        paymentTitle = getString(R.string.return_no);
        dialogSubtitle = getString(R.string.return_notips);
        dialogMessage = getString(R.string.cancel);
        rootView.findViewById(R.id.tv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReturnDialog();
            }
        });
    }

    /**
     * Only which == CANCEL_POSITION acts. returnStatus 2 opens the renew dialog, and 1 opens CheckFragment with
     * this page's own arguments. Any other value, including 0 before the check returns, only
     * dismisses the dialog.
     */
    public final void showReturnDialog() {
        DialogClickListener listener = new DialogClickListener() {
            @Override
            public void onClick(Dialog2 dialog, int which) {
                dialog.dismissImmediately();
                if (which == Dialog2.CANCEL_POSITION) {
                    if (returnStatus == 2) {
                        showRenewDialog(cardNum);
                    } else if (returnStatus == 1) {
                        startDetail(CheckFragment.class, arguments);
                    }
                }
            }
        };
        new MessageDialog(getString(R.string.translate_tips),
                getString(R.string.return_msg), getString(R.string.return_money),
                null, new String[]{getString(R.string.return_cancle)},
                getContext(), Dialog2.DialogStyle.Alert, listener)
                .setCancelable(true).show();
    }

    @Override
    public int getStatsIdRes() {
        return 184;
    }

    @Override
    public int getTitleRes() {
        return R.string.giveback;
    }
}
