/*
 * Converts an amount the user types from one currency to another, using a rate fetched from the
 * server for the chosen pair. load first shows the currency list cached from the last run and then
 * requests a fresh one. Either path passes the list to CurrencySelection.setCurrencies and then
 * calls updateDisplay, which refreshes the labels and requests the rate. The rate field is shared
 * by the rate callback and the amount watcher, and both multiply the entered amount by it. The
 * chosen pair is saved after each successful rate response and restored in initViews.
 */
package app.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.myapp.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xutils.HttpManager;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.common.Logger;
import app.model.ApiResult;
import app.model.ExchangeRate;
import app.util.AppSettings;
import app.util.PayRequests;
import app.picker.PickerDialog;

@ContentView(R.layout.fragment_exchange)
public class ExchangeFragment extends BaseFragment implements View.OnClickListener {

    @ViewInject(R.id.money_src)
    private TextView srcCurrencyView;

    @ViewInject(R.id.money_dst)
    private TextView dstCurrencyView;

    @ViewInject(R.id.tv_content)
    private TextView rateView;

    @ViewInject(R.id.tv_price_unit)
    private TextView srcUnitView;

    @ViewInject(R.id.tv_price_2_unit)
    private TextView dstUnitView;

    @ViewInject(R.id.tv_price)
    private EditText amountInput;

    @ViewInject(R.id.tv_price_2)
    private TextView dstAmountView;
    /**
     * Serves both as the request URL for the currency list and as the AppSettings key under which
     * the raw list response is cached.
     */
    private String currencyListUrl = "https://api.service.example/currency/list";

    /**
     * Replaced by a fresh object in initViews when a saved selection exists, so callbacks always
     * read it through this field.
     */
    private CurrencySelection currencySelection = new CurrencySelection();
    /**
     * Cleared and refilled by both the cache load and the network load; fromIndex and toIndex are
     * positions in this list, and the picker dialog is built on it.
     */
    private List<ExchangeRate> currencies = new ArrayList<>();
    /**
     * Starts at one, so before any rate arrives the watcher shows the amount unchanged.
     */
    private BigDecimal rate = BigDecimal.ONE;

    /** Identifies the latest rate request; responses to earlier requests are ignored. */
    private int rateRequestId;

    /**
     * Multiplies at full BigDecimal precision; the shown value is only shortened later by
     * formatter.
     */
    private BigDecimal multiplyByRate(BigDecimal src) {
        return src.multiply(rate);
    }

    // Shows the currency list cached from the last successful request.
    private void loadCachedCurrencies() {
        // Holds the raw response text that load's callback stored after a successful list request.
        String text = AppSettings.getString(currencyListUrl);
        if (!TextUtils.isEmpty(text)) {
            ApiResult<ExchangeRate> result = gson.fromJson(text,
                    new TypeToken<ApiResult<ExchangeRate>>() {
                    }.getType());
            if (result != null && result.isSuccess()) {
                List<ExchangeRate> results = result.getResults();
                // A cached result that succeeded but has no items leaves the current list and
                // selection untouched.
                if (results == null || results.size() == 0) {
                    Logger.info("shouldNotBeThere:" + text);
                    return;
                }
                currencies.clear();
                currencies.addAll(result.getResults());
                if (currencies.size() > 0) {
                    currencySelection.setCurrencies(currencies);
                    updateDisplay();
                }
                // Sends the same message 0 to the base handler that the network load sends after a
                // successful list.
                handler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Holds the chosen pair as positions in currencies, plus copies of each side's name and code.
     * It is written to JSON as a whole, so all six fields persist. fromIndex -1 means there is no
     * source choice yet, and toIndex starts at the second entry.
     */
    private static class CurrencySelection {
        int fromIndex = -1;
        int toIndex = 1;
        String fromName;
        String toName;

        String fromCode;
        String toCode;

        /**
         * Swaps index, name and code together, so each side's three fields keep describing the
         * same currency.
         */
        public void swap() {
            int index = fromIndex;
            fromIndex = toIndex;
            toIndex = index;

            String name = fromName;
            fromName = toName;
            toName = name;

            String code = fromCode;
            fromCode = toCode;
            toCode = code;
        }

        /**
         * "N/A" covers the time before any list has been applied.
         */
        public String getToName() {
            return toName == null ? "N/A" : toName;
        }

        public String getFromName() {
            return fromName == null ? "N/A" : fromName;
        }

        /**
         * Resolves both indices against the list and copies each side's name and code. The list
         * must not be empty, which both callers check. Example: a list of 5 with no CNY entry
         * makes indexOf return -1, so fromIndex falls back to 0, while toIndex 1 stays 1. With a
         * one-item list, toIndex clamps to 0, so both sides point at the same entry.
         */
        public void setCurrencies(List<ExchangeRate> list) {
            // Without a previous choice the source currency defaults to CNY.
            if (fromIndex == -1) {
                ExchangeRate exchangeRate = new ExchangeRate();
                exchangeRate.setCode("CNY");
                // Looks for the entry equal to a probe that has only its code set.
                fromIndex = list.indexOf(exchangeRate);
            }
            // Also resets a restored index that lies past the end of a shorter list.
            if (fromIndex < 0 || fromIndex >= list.size()) {
                fromIndex = 0;
            }
            toIndex = Math.max(0, Math.min(toIndex, list.size() - 1));
            ExchangeRate from = list.get(fromIndex);
            fromName = from.getName();
            fromCode = from.getCode();

            ExchangeRate to = list.get(toIndex);
            toName = to.getName();
            toCode = to.getCode();
        }
    }

    /**
     * Each call increments rateRequestId and the callback captures that value, so only the latest
     * request's response is applied. For example, two quick picks issue ids 3 and 4, and the
     * response for id 3 is dropped.
     */
    private void updateDisplay() {
        CurrencySelection sel = currencySelection;
        if (sel == null) return;
        setTextIfPresent(srcCurrencyView, sel.fromName);
        setTextIfPresent(dstCurrencyView, sel.toName);
        srcUnitView.setText(sel.fromCode + " " + sel.fromName);
        dstUnitView.setText(sel.toCode + " " + sel.toName);
        final int requestId = ++rateRequestId;
        // When both sides are the same entry, no request is sent and the rate is 1. The id has
        // already been incremented, so any response still pending is ignored.
        if (sel.fromIndex == sel.toIndex) {
            rate = BigDecimal.ONE;
            rateView.setText("1" + sel.getFromName() + " = " + rate + sel.getToName());
            return;
        }
        String url = String.format(Locale.getDefault(),
                "https://api.service.example/currency/rate?from=%s&to=%s", sel.fromCode, sel.toCode);
        x.http().post(PayRequests.buildPayParams(url),
                new JsonCallback(this, url) {
                    @Override
                    public void onSuccess(String result) {
                        super.onSuccess(result);
                        if (requestId != rateRequestId) {
                            return;
                        }
                        ApiResult<ExchangeRate> apiResult = gson.fromJson(result,
                                new TypeToken<ApiResult<ExchangeRate>>() {
                                }.getType());
                        if (apiResult != null && apiResult.isSuccess()) {
                            // The selection is saved only after a successful rate response, under
                            // the class's canonical name; initViews reads it back from the same
                            // key.
                            String filename = CurrencySelection.class.getCanonicalName();
                            AppSettings.putString(filename, gson.toJson(currencySelection));
                            ExchangeRate rateObject = (ExchangeRate) apiResult.getFirstItem();
                            rate = new BigDecimal(rateObject.getExchangeValue());
                            rateView.setText("1" + currencySelection.getFromName() + " = " + rate + currencySelection.getToName());
                            // Recomputes the result for the amount already entered, because the
                            // rate just changed. A lone "." becomes "0.", which BigDecimal parses
                            // as zero.
                            String src = amountInput.getText().toString();
                            if (src.equals(".")) {
                                src = "0.";
                            }
                            if (src.length() < 1) {
                                dstAmountView.setText(String.valueOf(0));
                                return;
                            }
                            BigDecimal srcValue = new BigDecimal(src.toString().trim());
                            BigDecimal dstValue = multiplyByRate(srcValue);
                            dstAmountView.setText(formatter.format(dstValue));

                        } else {
                            super.onSuccessFail(apiResult);
                        }
                    }
                });
    }

    private void setTextIfPresent(TextView textView, String text) {
        if (textView == null) {
            return;
        }
        textView.setText(text);
    }

    /**
     * The button is disabled only while the swap and updateDisplay run. updateDisplay returns
     * before the rate arrives, so the button is enabled again at once.
     */
    @Event(R.id.iv_btn_swap)
    private void onChangeClick(View v) {
        v.setEnabled(false);
        currencySelection.swap();
        updateDisplay();
        v.setEnabled(true);
    }

    /**
     * Serves both currency views; isSrc decides which side of the selection the picked item
     * updates.
     */
    @Override
    public void onClick(View v) {
        v.setEnabled(false);
        boolean isSrc = v.getId() == R.id.money_src;
        int max = currencies.size() - 1;
        // With no list loaded yet, it shows a loading tip and reloads instead of opening an empty
        // picker.
        if (max < 0) {
            Toast.makeText(getContext(), R.string.tip_loading, Toast.LENGTH_SHORT).show();
            refreshData();
            v.setEnabled(true);
            return;
        }
        PickerDialog<ExchangeRate> dialog = new PickerDialog<ExchangeRate>(getActivity(), currencies);
        AppSettings.styleDialog(getResources(), dialog);
        dialog.setTitle(R.string.title_select_currency);
        // Shows at most two rows; with two currencies max is 1, so only one row shows.
        dialog.setVisibleCount(Math.min(2, max));
        int selectedIndex = isSrc ? currencySelection.fromIndex : currencySelection.toIndex;
        // Clamps a restored index to the end of the list; a saved toIndex of 7 with 5 currencies
        // preselects index 4.
        dialog.setSelectedIndex(Math.min(selectedIndex, max));
        dialog.setOnItemPickListener(new PickerDialog.OnItemPickListener<ExchangeRate>() {
            @Override
            public void onItemPicked(int index, ExchangeRate item) {
                if (isSrc) {
                    currencySelection.fromIndex = index;
                    currencySelection.fromName = item.getName();
                    currencySelection.fromCode = item.getCode();
                } else {
                    currencySelection.toIndex = index;
                    currencySelection.toName = item.getName();
                    currencySelection.toCode = item.getCode();
                }
                updateDisplay();
            }
        });
        dialog.show();
        v.setEnabled(true);
    }

    /**
     * The saved selection is restored before super.initViews. updateDisplay then requests the rate
     * with the saved codes, even before any list has loaded.
     */
    @Override
    public void initViews(View contentView) {
        String filename = CurrencySelection.class.getCanonicalName();
        String text = AppSettings.getString(filename);
        if (!TextUtils.isEmpty(text)) {
            CurrencySelection sel = gson.fromJson(text, CurrencySelection.class);
            if (sel != null) {
                currencySelection = sel;
                setTextIfPresent(srcCurrencyView, currencySelection.fromName);
                setTextIfPresent(dstCurrencyView, currencySelection.toName);
                updateDisplay();
            }
        }
        super.initViews(contentView);
        srcCurrencyView.setOnClickListener(this);
        dstCurrencyView.setOnClickListener(this);
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Parses the input the same way as the rate callback: "." becomes "0.", and an
                // empty field shows 0.
                String src = editable.toString().trim();
                if (src.equals(".")) {
                    src = "0.";
                }
                if (src.length() < 1) {
                    dstAmountView.setText(String.valueOf(0));
                    return;
                }
                BigDecimal srcValue = new BigDecimal(src);
                BigDecimal dstValue = multiplyByRate(srcValue);
                dstValue.setScale(5, BigDecimal.ROUND_HALF_UP);
                // formatter keeps at most four decimals: 12.5 at a rate of 0.13789 gives 1.723625,
                // shown as "1.7236".
                dstAmountView.setText(formatter.format(dstValue));
                if (scrollView != null) {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            }
        });
        if (scrollView != null) {
            // On finger-up it scrolls to the bottom after a 180 ms delay. It returns false so the
            // EditText still handles the touch itself.
            amountInput.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }

                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    }, 180L);
                    return false;
                }
            });
        }
    }

    /**
     * "###.####" uses no grouping, keeps up to four fraction digits and drops trailing zeros; both
     * result paths use it.
     */
    private DecimalFormat formatter = new DecimalFormat("###.####");

    @Override
    public int getStatsIdRes() {
        return 118;
    }

    /**
     * The cached list is applied synchronously before the request is sent, so the picker has data
     * while the network load is pending.
     */
    @Override
    public void load(HttpManager http) {
        loadCachedCurrencies();
        super.load(http);
        http.post(PayRequests.buildPayParams(currencyListUrl),
                new JsonCallback(this, currencyListUrl) {
                    @Override
                    public void onSuccess(String result) {
                        super.onSuccess(result);
                        ApiResult<ExchangeRate> apiResult = gson.fromJson(result,
                                new TypeToken<ApiResult<ExchangeRate>>() {
                                }.getType());
                        if (apiResult != null && apiResult.isSuccess()) {
                            List<ExchangeRate> results = apiResult.getResults();
                            // Unlike the cache path, a successful response with no items still
                            // empties the list.
                            currencies.clear();
                            if (results != null && results.size() > 0) {
                                currencies.addAll(results);
                                if (currencies.size() > 0) {
                                    currencySelection.setCurrencies(currencies);
                                    updateDisplay();
                                }
                            }
                            handler.sendEmptyMessage(0);
                            // The raw response is cached only when it succeeded;
                            // loadCachedCurrencies reads it on the next load.
                            AppSettings.putString(currencyListUrl, result);
                        } else {
                            super.onSuccessFail(apiResult);
                        }
                    }
                });
    }

    @Override
    public int getTitleRes() {
        return R.string.home_btn_exchange;
    }
}
