/*
 * Lets the user pick a gift card denomination in a chosen currency, set a quantity and confirm a
 * purchase order. Loading starts in load with the currency list. Its callback settles
 * selectedCurrency and only then fetches that currency's cards, which fill the grid and preselect
 * the first card. Grid taps, quantity changes and card loads all lead to updatePrice, which reads
 * the shared selectedIndex, dto and picker count to refresh the price labels and to enable or
 * disable the picker and pay button. The pay button posts an order confirmation, and on success
 * PayFragment opens with the returned order code.
 */
package app.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.base.widget.NumberPickerView;
import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import app.adapter.DataListAdapter;
import app.base.BaseFragment;
import app.base.JsonCallback;
import app.base.ViewHolder;
import app.model.ApiResult;
import app.model.CurrencyInfo;
import app.model.GiftCardList;
import app.model.OrderRef;
import app.picker.PickerDialog;
import app.util.AppSettings;
import app.util.ImageUtils;
import app.util.PayRequests;

import java.lang.reflect.Type;
import java.util.List;

import org.xutils.HttpManager;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_buy_giftcard)
public class BuyGiftCardFragment extends BaseFragment {
    @ViewInject(R.id.icon_slogn)
    public ImageView coverImage;
    @ViewInject(R.id.numer_pick)
    public NumberPickerView numberPicker;

    @ViewInject(R.id.tv_currency_symbol)
    public TextView currencySymbolText;
    @ViewInject(R.id.tv_card_name)
    public TextView cardNameText;
    @ViewInject(R.id.tv_price_unit)
    public TextView priceUnitText;
    @ViewInject(R.id.tv_price)
    public TextView priceText;
    @ViewInject(R.id.price_total)
    public TextView totalPriceText;
    @ViewInject(R.id.tv_ok)
    public TextView payButton;

    @ViewInject(R.id.view_group_layout)
    public GridView giftCardGridView;

    /**
     * Position of the selected card in giftCardAdapter, or -1 for none. The grid highlight,
     * updatePrice and submitOrder all read it.
     */
    public int selectedIndex = -1;
    /**
     * Card data last returned for the selected currency. It is null until a card load succeeds;
     * until then updatePrice shows zeros and submitOrder returns at once.
     */
    public GiftCardList dto;
    /**
     * Currencies from the list request. It is null until that request succeeds, and while it is
     * null the currency picker and order submission do nothing.
     */
    public List<CurrencyInfo> currencyList;
    /**
     * Each cell shows only the card's formatted face price, and the cell at selectedIndex is drawn
     * activated so the grid highlights the selection.
     */
    public DataListAdapter<GiftCardList.GiftCardItem> giftCardAdapter = new DataListAdapter<GiftCardList.GiftCardItem>() {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder cardItem;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.choose_number_item, null);
                cardItem = new ViewHolder();
                cardItem.textView = (TextView) convertView.findViewById(R.id.tv_number);
                // The item's own price label is hidden once, at inflation, and recycled cells keep
                // that state.
                convertView.findViewById(R.id.tv_price).setVisibility(View.GONE);
                convertView.setTag(cardItem);
            } else {
                cardItem = (ViewHolder) convertView.getTag();
            }
            GiftCardList.GiftCardItem record = getItem(position);

            // The price arrives as a string and is parsed to a double before formatting, so "50"
            // is formatted as 50.0.
            String show = AppSettings.FLEXIBLE_DECIMAL_FORMAT.format(Double.valueOf(record.getPrice()));
            cardItem.textView.setText(show);
            // Both branches set activation because cells are recycled: a cell that was highlighted
            // must be cleared when it is reused for another position.
            if (position == selectedIndex) {
                convertView.setActivated(true);
                payButton.setEnabled(true);
                cardItem.textView.setActivated(true);
            } else {
                convertView.setActivated(false);
                cardItem.textView.setActivated(false);
            }

            return convertView;
        }
    };

    /**
     * Tapping the selected card again clears the selection; tapping any other card selects it. For
     * example, with selectedIndex 2, a tap on 2 gives -1 and a tap on 3 gives 3. The grid is then
     * redrawn so the highlight follows.
     */
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (selectedIndex == position) {
                selectedIndex = -1;
            } else {
                selectedIndex = position;
            }
            updatePrice();
            giftCardAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Currency used for card loads and orders. initViews seeds it with only the app's currency id,
     * and loadCurrencyList later swaps in a full entry from currencyList.
     */
    public CurrencyInfo selectedCurrency;

    @Override
    public int getTitleRes() {
        return R.string.title_giftcard_buy;
    }

    @Override
    public int getStatsIdRes() {
        return 164;
    }

    @Override
    public void load(HttpManager http) {
        super.load(http);

        // Cards are requested from the currency callback, so only the currency list is requested
        // here.
        loadCurrencyList();
    }

    public final void updatePrice() {
        // The picker and pay button are enabled exactly when a card is selected.
        numberPicker.setEnabled(selectedIndex != -1);
        payButton.setEnabled(selectedIndex != -1);

        int gcNum = numberPicker.getNumText();
        int selectIndex = selectedIndex;
        // With no selection or no card data, the labels reset to zero or empty and nothing else is
        // computed.
        if (selectIndex < 0 || dto == null) {
            totalPriceText.setText("0.0");
            priceText.setText("0");
            cardNameText.setText("");
            return;
        }

        GiftCardList.GiftCardItem item = giftCardAdapter.getItem(selectIndex);
        String cryType = dto.getCurrencySymbol();

        String priceStr = item.getPrice();
        String sellPriceStr = item.getSellPrice();

        priceUnitText.setText(cryType);
        priceText.setText(AppSettings.FLEXIBLE_DECIMAL_FORMAT.format(Double.valueOf(priceStr)));

        // The total uses the sell price, not the face price, times the quantity. For example, a
        // sell price of "47.5" with 2 cards gives 95.0, prefixed with the currency symbol. When
        // the symbol is empty, the total label keeps its previous text.
        if (!TextUtils.isEmpty(cryType)) {
            double totalPrice = Double.valueOf(sellPriceStr) * gcNum;
            String totalPriceStr = AppSettings.FLEXIBLE_DECIMAL_FORMAT.format(totalPrice);
            totalPriceText.setText(String.format("%s%s", cryType, totalPriceStr));
        }

        String gcName = item.getGiftCardName();
        // An empty card name leaves the previous name on screen.
        if (!TextUtils.isEmpty(gcName)) {
            cardNameText.setText(gcName);
        }
    }

    public final void loadCurrencyList() {
        String url = "https://api.vendor.example/sysCurrency/list";
        RequestParams params = PayRequests.buildPayParams(url);
        x.http().post(params, new JsonCallback(this, url) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);

                Type type = new TypeToken<ApiResult<CurrencyInfo>>() {
                }.getType();
                ApiResult<CurrencyInfo> response = gson.fromJson(result, type);
                // On a failed or unparsable reply no cards are loaded, and selectedCurrency stays
                // as it was.
                if (response == null || !response.isSuccess()) {
                    return;
                }
                currencyList = response.getResults();

                CurrencyInfo find = null;
                if (currencyList != null) {
                    // Prefers the entry equal to the current selectedCurrency, so a reload keeps
                    // the user's currency; otherwise it falls back to the first entry. An empty
                    // list leaves selectedCurrency unchanged.
                    int position = currencyList.indexOf(selectedCurrency);
                    if (position >= 0) {
                        find = currencyList.get(position);
                    }
                }
                if (find == null && currencyList != null && currencyList.size() > 0) {
                    find = currencyList.get(0);
                }
                if (find != null) {
                    selectedCurrency = find;
                }
                currencySymbolText.setText(getString(R.string.giftcard_cur_currency, selectedCurrency.currencyName));
                // The card request needs a currency id, so it starts only after the currency is
                // settled.
                loadGiftCards(selectedCurrency.currencyId);
            }
        });
    }

    /**
     * Fetches the cards for currId. A successful reply replaces dto, resets the selection,
     * refreshes the prices and binds the cover image, using a blank-card drawable as the
     * placeholder.
     */
    public final void loadGiftCards(String currId) {
        showLoading();
        String url = "https://api.vendor.example/giftCard/buy?currencyId=" + currId;
        RequestParams params =  PayRequests.buildPayParams(url);
        x.http().post(params, new JsonCallback(null, url) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                hideLoading();

                Type type = new TypeToken<ApiResult<GiftCardList>>() {
                }.getType();
                ApiResult<GiftCardList> response = gson.fromJson(result, type);
                if (response != null && response.isSuccess()) {
                    dto = response.getFirstItem();
                    if (dto != null) {
                        // Each card load resets the selection to the first card, or to none if
                        // there are no cards.
                        List<GiftCardList.GiftCardItem> cardList = dto.getGiftCardItems();
                        selectedIndex = cardList != null && !cardList.isEmpty() ? 0 : -1;

                        giftCardAdapter.setData(cardList);
                        updatePrice();

                        String cardUrl = dto.getImgUrl();
                        ImageOptions options = ImageUtils.buildImageOptions(R.drawable.me_gift_card_bg_blank);
                        x.image().bind(coverImage, cardUrl, options);
                    }
                } else {
                    // A reply without success status is handed to onSuccessFail; dto and the grid
                    // keep their previous content.
                    super.onSuccessFail(response);
                }
            }
        });
    }

    @Event({R.id.tv_currency, R.id.tv_ok})
    private void onClick(View v) {
        int i = v.getId();
        if (i == R.id.tv_currency) {
            showCurrencyPicker();

        } else if (i == R.id.tv_ok) {
            submitOrder();
        }
    }

    /**
     * Needs both the currency list and card data, and the order uses the selected card from dto
     * together with the picker count.
     */
    public final void submitOrder() {
        if (currencyList == null || dto == null) {
            return;
        }
        showLoading();

        String currencyId = selectedCurrency.currencyId;

        GiftCardList.GiftCardItem item = dto.getGiftCardItems().get(selectedIndex);
        if (item == null) {
            return;
        }

        // The order goes as query parameters. For example, currency "1", card "7" and quantity 3
        // give currencyId=1&giftCardId=7&giftCardNum=3.
        String orderUrl = String.format("https://api.vendor.example/giftCard/orders/confirm?currencyId=%s&giftCardId=%s&giftCardNum=%s",
                currencyId, item.getId(), numberPicker.getNumText());
        RequestParams params = PayRequests.buildPayParams(orderUrl);
        x.http().post(params, new JsonCallback(null, orderUrl) {
            @Override
            public void onSuccess(String res) {
                super.onSuccess(res);
                hideLoading();

                Type orderRefType = new TypeToken<ApiResult<OrderRef>>() {
                }.getType();
                ApiResult<OrderRef> orderResult = gson.fromJson(res, orderRefType);
                // A failed reply or a missing order reference ends here; only a returned order
                // code leads on to payment.
                if (orderResult == null || !orderResult.isSuccess()) {
                    return;
                }
                OrderRef orderRef = orderResult.getFirstItem();
                if (orderRef == null) {
                    return;
                }
                String tradeCode = orderRef.getOrderCode();
                openPayPage(tradeCode);
            }
        });
    }

    /**
     * Builds the pay page arguments: the title, the order code as id, en_jump false, and a URL
     * from PAY_URL_FORMAT filled with the order code, the literal "order" and the app language.
     */
    public final void openPayPage(String tradeCode) {
        Bundle args = new Bundle();
        args.putString("en_title", getString(R.string.title_pay));
        args.putString("en_id", tradeCode);
        args.putBoolean("en_jump", false);
        args.putString("en_url", String.format(PayRequests.PAY_URL_FORMAT, tradeCode, "order", App.language));
        startDetail(PayFragment.class, args);
    }

    /**
     * Returns at once until currencies are loaded. The dialog opens on the current currency, or on
     * the first one when the current currency is not in the list.
     */
    public final void showCurrencyPicker() {
        if (currencyList == null) {
            return;
        }
        Resources resources = getResources();
        PickerDialog<CurrencyInfo> dialog = new PickerDialog<>(getActivity(), currencyList);
        AppSettings.styleDialog(resources, dialog);
        dialog.setTitle("");
        int position = currencyList.indexOf(selectedCurrency);
        dialog.setSelectedIndex(position >= 0 ? position : 0);
        dialog.setOnItemPickListener(new PickerDialog.OnItemPickListener<CurrencyInfo>() {
            @Override
            public void onItemPicked(int position, CurrencyInfo item) {
                if (currencyList != null) {
                    // Picking a currency reloads its cards, which also resets the card selection
                    // to the first card.
                    selectedCurrency = currencyList.get(position);
                    currencySymbolText.setText(getString(R.string.giftcard_cur_currency, selectedCurrency.currencyName));
                    loadGiftCards(selectedCurrency.currencyId);
                }

            }
        });
        dialog.show();
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);

        // This entry holds only an id; loadCurrencyList uses it to find the matching full entry in
        // the list.
        selectedCurrency = new CurrencyInfo();
        selectedCurrency.currencyId = App.requireInstance().getCurrencyId();

        // The picker stays disabled until a card is selected; updatePrice turns it back on.
        numberPicker.setEnabled(false);
        // Every quantity change recomputes the total.
        numberPicker.setOnNumberChangeListener("gcard", new NumberPickerView.OnNumberChangeListener() {
            @Override
            public void onChange(String cbId, int selectedNum) {
                updatePrice();
            }
        });

        giftCardGridView.setAdapter(giftCardAdapter);
        giftCardGridView.setOnItemClickListener(itemClickListener);
    }
}
