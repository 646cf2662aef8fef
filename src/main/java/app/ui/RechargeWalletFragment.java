/*
 * Wallet top-up screen: it loads the recharge options, lets the user pick a preset amount in the
 * grid or type a custom one, shows amount, bonus and total, and on confirm creates a recharge
 * order and opens the payment page. The shared state is selectedAmount plus the itemSelected,
 * hasInput and selectedIndex flags: picking an item clears the typed input, and typing clears the
 * picked item, so one source drives the amount at a time. updateConfirmButton enables the button
 * when either flag is set. Typed amounts are checked against the config's minimum and maximum
 * before submitting; picked items are not.
 */
package app.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import app.adapter.RechargeListAdapter;
import app.base.BaseFragment;
import app.base.JsonCallback;
import app.common.Logger;
import app.model.ApiResult;
import app.model.OrderRef;
import app.model.RechargeConfig;
import app.util.KeyboardUtils;
import app.util.PayRequests;
import app.util.SoftKeyBoardListener;

import java.math.BigDecimal;
import java.util.List;

import org.xutils.HttpManager;
import org.xutils.common.util.DensityUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 钱包充值
 */
@ContentView(R.layout.fragment_recharge_wallet_page)
public class RechargeWalletFragment extends BaseFragment {
    @ViewInject(R.id.gv_wallet_account_list)
    public GridView accountGrid;
    @ViewInject(R.id.tv_to_recharge_order)
    public TextView rechargeButton;
    @ViewInject(R.id.tv_currency_symbol)
    public TextView currencyText;
    @ViewInject(R.id.tv_amount_number)
    public TextView amountText;
    @ViewInject(R.id.tv_give_money_number)
    public TextView giveText;
    @ViewInject(R.id.tv_get_total)
    public TextView totalText;
    @ViewInject(R.id.rl_title_data)
    public RelativeLayout titleLayout;
    @ViewInject(R.id.ll_top_view)
    public LinearLayout topLayout;

    /**
     * One adapter serves both the preset grid items and the custom input box, which is why it
     * takes the text watcher, setShowInput and requestClearInput.
     */
    public RechargeListAdapter rechargeAdapter;

    /**
     * The string sent as the amount parameter: the item name for a picked item, the trimmed text
     * for a typed amount, or "0" after a picked item is tapped again.
     */
    public String selectedAmount;
    /**
     * Only the first entry is ever read; it holds the items, limits, currency and agreement link.
     */
    public List<RechargeConfig> rechargeList;
    public String rechargeAgreement;

    public boolean itemSelected = false;
    public boolean hasInput = false;
    /**
     * -1 means no grid item is selected; it is compared with clicked positions to detect a second
     * tap on the same item.
     */
    public int selectedIndex = -1;

    @Override
    public int getStatsIdRes() {
        return 158;
    }

    @Override
    public int getTitleRes() {
        return R.string.wallet_rechage;
    }

    @Override
    public void load(HttpManager http) {
        super.load(http);
        String url = "https://api.appservice.example/wallet/recharge/item";
        // The request is sent through x.http() rather than the http argument, and the reply is
        // handled by parseRechargeData.
        x.http().post(PayRequests.buildPayParams(url), new JsonCallback(this, url) {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
            }

            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                parseRechargeData(result);
            }
        });
    }

    public final void parseRechargeData(String result) {
        ApiResult<RechargeConfig> info = gson.fromJson(result, new TypeToken<ApiResult<RechargeConfig>>() {
        }.getType());
        // Only status 1 is accepted; other replies leave the screen as initViews set it up.
        if (info != null && info.status == 1) {
            rechargeList = info.getResults();
            if (rechargeList != null) {
                RechargeConfig config = rechargeList.get(0);
                List<RechargeConfig.RechargeItem> items = config.getItems();
                if (items != null) {
                    // Data is given to the adapter before a default is selected, so
                    // setSelectedIndex applies to the loaded items.
                    rechargeAdapter.setData(rechargeList);
                    // Default pick: with three or more items the third (index 2) is selected, e.g.
                    // five items select index 2; with one or two items the first; with none
                    // nothing is selected and the button stays disabled.
                    if (items.size() >= 3) {
                        rechargeAdapter.requestClearInput(getActivity());
                        selectRechargeItem(2, items.get(2));
                    } else if (items.size() > 0 && items.size() < 3) {
                        rechargeAdapter.requestClearInput(getActivity());
                        selectRechargeItem(0, items.get(0));
                    }
                    rechargeAgreement = config.getRechargeAgreement();
                    boolean haveGift = false;
                    // The bonus header is shown only if some item's donation price parses to more
                    // than zero; prices of "0" or "" do not count.
                    for (RechargeConfig.RechargeItem item : items) {
                        if (!TextUtils.isEmpty(item.getDonationPrice())) {
                            if (Double.valueOf(item.getDonationPrice()) > 0) {
                                haveGift = true;
                                break;
                            }
                        }
                    }
                    if (haveGift) {
                        titleLayout.setVisibility(View.VISIBLE);
                    }
                    if (!haveGift) {
                        titleLayout.setVisibility(View.GONE);
                    }
                }
                // The custom input and currency label are set even when the item list is null; the
                // label reads name then code in brackets, e.g. "Dollar(USD)".
                rechargeAdapter.setShowInput(config.isSupportCustomPrice());
                currencyText.setText(config.getCurrencyName() + "(" + config.getCurrency() + ")");
            }
        }
    }

    public final void setupKeyboardScroll() {
        // When the keyboard appears the scroll view moves down by its height so the input stays
        // visible, and it returns to the top when the keyboard hides.
        SoftKeyBoardListener.setListener(getActivity(), new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void onKeyboardHidden(int height) {
                scrollView.scrollTo(0, 0);
            }

            @Override
            public void onKeyboardShown(int height) {
                scrollView.scrollTo(0, height);
            }
        });
    }

    public final void openOrderPage(String orderCode) {
        Bundle args = new Bundle();
        args.putString("en_title", getString(R.string.title_pay));
        args.putString("en_id", orderCode);
        args.putBoolean("en_jump", false);
        args.putString("fragment_src", WalletHomeFragment.class.getName());
        // The payment page URL is built from PAY_URL_FORMAT with the order code, the literal
        // "order" and the app language.
        args.putString("en_url", String.format(PayRequests.PAY_URL_FORMAT, orderCode, "order", App.language));
        startDetail(PayFragment.class, args);
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);
        // The button starts disabled and is enabled only once an item is picked or an amount is
        // typed.
        rechargeButton.setEnabled(false);
        showLoadingDelayed();
        // The adapter is created here, and parseRechargeData and the grid listeners rely on it.
        setupInputAndList();
        setupKeyboardScroll();
        // Posting the scroll defers it until after layout so the page opens at the top.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        });
        // Resize mode makes the window shrink when the keyboard opens, which the keyboard scroll
        // listener works with.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        topLayout.setBackgroundResource(R.drawable.shape_corner7_white_bg);
        topLayout.setElevation(DensityUtil.dip2px(8));
        accountGrid.setFocusable(false);
        onPostInit();
    }

    public final void onPostInit() {

    }

    public void updateConfirmButton() {
        if (hasInput || itemSelected) {
            rechargeButton.setEnabled(true);
        } else {
            rechargeButton.setEnabled(false);
        }
    }

    public final void selectRechargeItem(int position, RechargeConfig.RechargeItem item) {
        // The item's name becomes the amount, and the views show it together with the item's
        // donation price.
        itemSelected = true;
        rechargeAdapter.setSelectedIndex(position);
        selectedIndex = position;
        selectedAmount = item.getItemName();
        updateAmountViews(selectedAmount, item.getDonationPrice());
        updateConfirmButton();
    }

    public final void resetSelection() {
        // Only the selection is cleared; callers decide what selectedAmount and the amount views
        // show afterwards.
        rechargeAdapter.setSelectedIndex(-1);
        selectedIndex = -1;
        itemSelected = false;
        updateConfirmButton();
    }

    public void setupInputAndList() {
        rechargeAdapter = new RechargeListAdapter();
        accountGrid.setAdapter(rechargeAdapter);
        rechargeAdapter.setTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the text zeros the amount views only when no item is picked, so a
                // picked item keeps its figures.
                if (TextUtils.isEmpty(s.toString())) {
                    hasInput = false;
                    if (!itemSelected) {
                        updateAmountViews("0", "0");
                    }
                } else {
                    hasInput = true;
                    String input = s.toString().trim();
                    selectedAmount = input;
                    if (rechargeList != null) {
                        RechargeConfig config = rechargeList.get(0);
                        if (config != null) {
                            List<RechargeConfig.RechargeItem> items = config.getItems();
                            boolean searchFlag = false;
                            // A typed amount equal to an item name takes that item's bonus, e.g.
                            // typing "100" with an item "100" whose donation is "20" shows 100, 20
                            // and 120; any other number shows a bonus of 0. Text that is not a
                            // number makes BigDecimal throw, and the exception is swallowed,
                            // leaving the shown figures unchanged.
                            try {
                                for (int i = 0; i < items.size(); i++) {
                                    RechargeConfig.RechargeItem item = items.get(i);
                                    if (item.getItemName().equals(input)) {
                                        updateAmountViews(item.getItemName(), item.getDonationPrice());
                                        searchFlag = true;
                                        break;
                                    }
                                }
                                if (!searchFlag) {
                                    updateAmountViews(input, "0");
                                }
                                // Typing replaces a picked item, so the selection is cleared and
                                // the grid redrawn without the highlight.
                                if (itemSelected) {
                                    resetSelection();
                                    rechargeAdapter.notifyDataSetChanged();
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                }
                updateConfirmButton();
            }
        });
        accountGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RechargeConfig config = rechargeList.get(0);
                List<RechargeConfig.RechargeItem> items = config.getItems();
                RechargeConfig.RechargeItem item = items.get(position);
                // Picking an item clears the typed text and hides the keyboard so the grid item is
                // the only amount source.
                rechargeAdapter.requestClearInput(getActivity());
                KeyboardUtils.hideKeyboard(accountGrid);
                // A second tap on the selected item deselects it and shows 0 for amount, bonus and
                // total.
                if (selectedIndex == position) {
                    //重复点击则重置为空，价格设置为0
                    resetSelection();
                    selectedAmount = "0";
                    updateAmountViews("0", "0");
                } else {
                    selectRechargeItem(position, item);
                }
                rechargeAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Whole values are shown without decimals: 50.00 has intValue 50, compareTo ignores scale and
     * finds them equal, so "50" is shown; 12.5 differs from 12 and stays "12.5".
     */
    public final void setAmountText(TextView numText, BigDecimal amount) {
        String str = amount.toString();
        BigDecimal intamount = new BigDecimal(amount.intValue());
        if (intamount.compareTo(amount) == 0) {
            // 价格没有小数位，直接用整型表示
            str = "" + amount.intValue();
        }
        numText.setText(str);
    }

    public final void updateAmountViews(String amount, String give) {
        // Both strings must parse as decimals or BigDecimal throws NumberFormatException; e.g.
        // "100" and "20" give a total of 120.
        BigDecimal curAmount = new BigDecimal(amount);
        BigDecimal giveAmount = new BigDecimal(give);
        BigDecimal totalAmount = curAmount.add(giveAmount);
        setAmountText(amountText, curAmount);
        setAmountText(giveText, giveAmount);
        setAmountText(totalText, totalAmount);
    }

    public final void openAgreement() {
        Bundle args = new Bundle();
        args.putBoolean("en_select", false);
        args.putString("en_url", rechargeAgreement);
        startDetail(WebFragment.class, args);
    }

    /**
     * xUtils binds this handler to the confirm button and the agreement link.
     */
    @Event({R.id.tv_to_recharge_order, R.id.tv_link})
    private void click(View view) {
        switch (view.getId()) {
            case R.id.tv_link:
                openAgreement();
                break;
            case R.id.tv_to_recharge_order:
                // Nothing happens while selectedAmount is empty, or while a typed amount is not a
                // number.
                if (!TextUtils.isEmpty(selectedAmount)) {
                    // Limits apply only to typed amounts; a picked item is submitted as it is.
                    if (!itemSelected) {
                        RechargeConfig config = (rechargeList == null ? null : rechargeList.get(0));
                        if (config == null) {
                            return;
                        }
                        BigDecimal amount;
                        try {
                            amount = new BigDecimal(selectedAmount);
                        } catch (NumberFormatException e) {
                            return;
                        }
                        // Limits are checked only when config.valid() is true; both bounds are
                        // inclusive, e.g. with minimum "10" and maximum "5000", typing "5" shows
                        // the minimum toast and "10" passes.
                        if (config.valid()) {
                            String minAmount = config.getMinAmount();
                            String maxAmount = config.getMaxAmount();
                            BigDecimal minAmountDecimal = new BigDecimal(minAmount);
                            BigDecimal maxAmountDecimal = new BigDecimal(maxAmount);
                            if (amount.compareTo(minAmountDecimal) < 0) {
                                Toast.makeText(getContext(), getString(R.string.min_limit_tip, minAmount), Toast.LENGTH_SHORT).show();
                                return;
                            } else if (amount.compareTo(maxAmountDecimal) > 0) {
                                Toast.makeText(getContext(), getString(R.string.max_limit_tip, maxAmount), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }
                    submitRecharge();
                }
                break;
        }
    }

    public final void submitRecharge() {
        showLoadingDelayed();
        // selectedAmount is sent exactly as typed or as the item name, with no reformatting.
        String url = "https://api.appservice.example/wallet/recharge?amount=" + selectedAmount;
        x.http().post(PayRequests.buildPayParams(url), new JsonCallback(this, url) {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
            }

            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                ApiResult<OrderRef> apiResult = gson.fromJson(result, new TypeToken<ApiResult<OrderRef>>() {
                }.getType());
                if (apiResult != null && apiResult.isSuccess()) {
                    // A successful reply opens the payment page for the first order; a success
                    // without an order is only logged, and a failed reply goes to the base failure
                    // handling.
                    OrderRef order = apiResult.getFirstItem();
                    if (order != null) {
                        openOrderPage(order.getOrderCode());
                    } else {
                        Logger.info(apiResult.toString());
                    }
                } else {
                    super.onSuccessFail(apiResult);
                }
            }
        });
    }
}
