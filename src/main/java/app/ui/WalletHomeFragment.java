/*
 * Shows the user's wallet: load fetches it and fills the balance, currency name, banner and
 * help-link text, while initViews starts a separate fetch of the currency list that feeds the
 * currency picker. Picking a currency posts a change request and redraws from the returned wallet
 * through showWallet, the same method load uses. showWallet also caches the symbol, currency id
 * and the prestore and give amounts as display strings, which the explanation dialog and the
 * picker's preselection read later. The annotated click handler opens the bill,
 * payment-management, recharge and help screens.
 */
package app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;
import com.elmevik.ws.view.BannerCloseView;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.dialog.ConfirmDialog;
import app.model.ApiResult;
import app.model.CurrencyInfo;
import app.util.AppSettings;
import app.util.PayRequests;
import app.picker.PickerDialog;

import java.util.List;

import org.xutils.HttpManager;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_wallet_home)
public class WalletHomeFragment extends BaseFragment {

    @ViewInject(R.id.toolbar_menu)
    public TextView titleView4;
    @ViewInject(R.id.tv_balance_type)
    public TextView balanceTypeView;
    @ViewInject(R.id.tv_balance)
    public TextView balanceView;//余额
    @ViewInject(R.id.tv_common_problems)
    public TextView problemsView;

    @ViewInject(R.id.banner_close)
    public BannerCloseView bannerView;

    /**
     * Last wallet shown; null until load or a currency change succeeds, and openProblems reads its
     * link fields.
     */
    public CurrencyInfo wallet;

    /**
     * Id of the currency last picked, set before the change request goes out; the picker
     * preselects by currencyCode instead.
     */
    public String currencyId;
    public List<CurrencyInfo> currencies;
    /**
     * currencySymbol starts at a default and the three fields below at null; showWallet overwrites
     * all four.
     */
    public String currencySymbol = "\uffe5";
    public String currencyCode;
    public String prestoreText;
    public String giveText;

    @Override
    public int getTitleRes() {
        return R.string.wallet;
    }

    @Override
    public int getStatsIdRes() {
        return 156;
    }

    @Override
    public void load(HttpManager http) {
        super.load(http);
        final String WALLET_ME = "https://api.service.example/wallet";
        http.post(PayRequests.buildPayParams(WALLET_ME), new JsonCallback(this, WALLET_ME) {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                ApiResult<CurrencyInfo> res = gson.fromJson(content, new TypeToken<ApiResult<CurrencyInfo>>() {}.getType());
                if (res != null && res.isSuccess()) {
                    wallet = res.getFirstItem();
                    // problemsView gets the link name only when the result holds a wallet; a
                    // failed or empty result leaves the screen as it was.
                    if (wallet != null) {
                        problemsView.setText(wallet.getLinkName());
                        showWallet(wallet);
                    }
                }
            }
        });
    }

    /**
     * xUtils binds clicks from these six views to this method through the annotation, so initViews
     * sets no listeners.
     */
    @Event({R.id.tv_change_wallet, R.id.toolbar_menu, R.id.iv_explian, R.id.tv_common_problems, R.id.tv_manager, R.id.tv_to_recharge})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_change_wallet:
                showCurrencyPicker();
                break;
            case R.id.toolbar_menu://账单
                startDetail(BillListFragment.class, null);
                break;
            case R.id.iv_explian:
                showPrestoreDialog();
                break;
            case R.id.tv_common_problems:
                openProblems();
            break;
            case R.id.tv_manager:
                startDetail(WalletPayManageFragment.class, null);
                break;
            case R.id.tv_to_recharge:
                startDetail(RechargeWalletFragment.class, null);
                break;

        }
    }

    /**
     * A success with at least one result redraws from the first; an empty result leaves the screen
     * unchanged, and a failed status goes to onSuccessFail.
     */
    public final void changeCurrency(CurrencyInfo currency) {
        currencyId = currency.currencyId;
        final String CHANGE_URL = "https://api.service.example/wallet/change?currencyId=" + currencyId;
        x.http().post(PayRequests.buildPayParams(CHANGE_URL), new JsonCallback(null, CHANGE_URL) {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                ApiResult<CurrencyInfo> info = gson.fromJson(response,new TypeToken<ApiResult<CurrencyInfo>>(){}.getType());
                if (info != null && info.status == 1) {
                    if(info.getResults().size() > 0){
                        CurrencyInfo v = info.getResults().get(0);
                        showWallet(v);
                    }
                }else {
                    super.onSuccessFail(info);
                }
            }
        });
    }

    public final void loadCurrencies(){
        final String CURRENCY_URL = "https://api.service.example/sysCurrency/list";
        x.http().post(PayRequests.buildPayParams(CURRENCY_URL), new JsonCallback(this, CURRENCY_URL) {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                ApiResult<CurrencyInfo> currencyResp = gson.fromJson(content, new TypeToken<ApiResult<CurrencyInfo>>() {
                }.getType());
                if (currencyResp != null && currencyResp.isSuccess()) {
                    currencies = currencyResp.getResults();
                }
            }
        });
    }

    /**
     * A null info resets the cached strings and returns without touching any view, so the last
     * balance stays on screen and prestoreText falls back to the bare default symbol. Otherwise
     * the strings join symbol and value, e.g. symbol "$" with balance 100 shows "$100".
     */
    public final void showWallet(CurrencyInfo info) {
        if(info == null){
            currencySymbol = "\uffe5";
            currencyCode = null;
            prestoreText = "\uffe5";
            giveText = null;
            return;
        }else {
            wallet = info;
        }
        currencySymbol = wallet.getCurrencySymbol();
        currencyCode = wallet.getCurrencyId();
        prestoreText = currencySymbol + wallet.getPrestoreAmount();
        giveText = currencySymbol + wallet.getGiveAmount();
        balanceView.setText(currencySymbol + wallet.getBalance());
        balanceTypeView.setText(String.format("(%s)", wallet.getCurrencyName()));
        bannerView.setBannerUrl(wallet.getImgUrl(), R.drawable.default_banner);
    }

    /**
     * Uses the cached strings as title and message in a one-button dialog; before any wallet
     * arrives both are null.
     */
    public final void showPrestoreDialog() {
        ConfirmDialog dialog = new ConfirmDialog(R.layout.dialog_common_message);
        dialog.setSingleButton(true);
        dialog.setTitleText(prestoreText);
        dialog.setMessage(giveText);
        dialog.show(getFragmentManager(),"messagedialog");
    }

    /**
     * Does nothing until loadCurrencies succeeds. It finds the current currency with indexOf on a
     * probe holding only currencyCode, so the match rests on CurrencyInfo.equals; when nothing
     * matches, the first entry is preselected.
     */
    public void showCurrencyPicker() {
        if(currencies != null){
            PickerDialog<CurrencyInfo> dialog = new PickerDialog<>(getActivity(), currencies);
            AppSettings.styleDialog(getResources(), dialog);
            dialog.setTitle("");
            CurrencyInfo c = new CurrencyInfo();
            c.currencyId = currencyCode;
            int index = currencies.indexOf(c);
            if(index < 0) index = 0;
            dialog.setSelectedIndex(index);
            dialog.setOnItemPickListener(new PickerDialog.OnItemPickListener<CurrencyInfo>() {
                @Override
                public void onItemPicked(int index, CurrencyInfo pickCurrency) {
                    changeCurrency(pickCurrency);
                }
            });
            dialog.show();
        }
    }

    /**
     * Does nothing until wallet is loaded, because its link name and URL are read from it.
     */
    public final void openProblems() {
        if (wallet == null) return;
        Bundle bd = new Bundle();
        bd.putBoolean("en_select", false);
        bd.putString("en_title",  wallet.getLinkName());
        bd.putString("en_url", wallet.getLinkUrl());
        startDetail(WebFragment.class, bd);
    }

    @Override
    public void initViews(View rootView) {
        super.initViews(rootView);
        setMenuVisibility(true);
        titleView4.setText(R.string.bill_details);
        // The wallet itself comes from load; here only the loading indicator and the currency list
        // start.
        showLoadingDelayed();
        loadCurrencies();
    }

    /**
     * Always returns true after asking App to go to the main screen from this fragment.
     */
    @Override
    public boolean onBackPressed() {
        App.requireInstance().goMain(this, 24576);
        return true;
    }
}
