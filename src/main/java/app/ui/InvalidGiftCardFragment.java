/*
 * Lists the user's invalid gift cards in a pull-to-refresh list and lets the user open each card's
 * usage history. load requests the invalid-card list and puts the cards of the first result group
 * into giftCardAdapter, which draws every row in gray with the history button visible. A history
 * button tap passes the row position, kept in the button's tag, to useGiftCard. useGiftCard opens
 * a GiftCardUseDialog and fills it with usage records when its request returns. Only the latest
 * dialog is kept in giftCardUseDialog, and a visible earlier one is dismissed before the next is
 * shown.
 */
package app.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import app.adapter.DataListAdapter;
import app.base.JsonCallback;
import app.base.ViewHolder;
import app.dialog.GiftCardUseDialog;
import app.model.ApiResult;
import app.model.Coupon;
import app.model.GiftCardResponse;
import app.model.UsageRecord;
import app.util.PayRequests;

import java.lang.reflect.Type;
import java.util.List;

import org.xutils.HttpManager;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class InvalidGiftCardFragment extends PullRefreshListFragment {
    /**
     * The dialog shown most recently, kept so it can be dismissed when another card's history
     * opens.
     */
    public GiftCardUseDialog giftCardUseDialog;

    /**
     * Rows get their gray styling once, at inflation. Every row is styled the same, so recycled
     * rows need no restyling.
     */
    public DataListAdapter<Coupon> giftCardAdapter = new DataListAdapter<Coupon>() {
        // Lazily resolved gray color used for the texts of invalid cards
        public int invalidColor;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View itemView;
            if (convertView == null) {
                holder = new ViewHolder();
                itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_list_giftcard, null);
                holder.iconView = itemView.findViewById(R.id.iv_icon);
                holder.historyView = itemView.findViewById(R.id.iv_history);
                // All history buttons share one listener, which tells rows apart by the position
                // stored in each button's tag.
                holder.historyView.setOnClickListener(historyClickListener);
                holder.historyView.setVisibility(View.VISIBLE);
                holder.textView = itemView.findViewById(R.id.tv_name);
                holder.priceFreeView = itemView.findViewById(R.id.tv_price_free);
                holder.timeView = itemView.findViewById(R.id.tv_time);
                holder.detailView = itemView.findViewById(R.id.tv_detail);
                holder.priceView = itemView.findViewById(R.id.tv_price);
                holder.limitView = itemView.findViewById(R.id.tv_limit);

                itemView.setActivated(false);
                holder.historyView.setActivated(false);
                // Zero means the color is not yet resolved. It is read from resources on the first
                // inflation and reused for later rows.
                if (invalidColor == 0) {
                    invalidColor = getResources().getColor(R.color.textGrayB4);
                }
                holder.textView.setTextColor(invalidColor);
                holder.priceView.setTextColor(getResources().getColor(R.color.textGray));
                holder.limitView.setTextColor(invalidColor);
                holder.priceFreeView.setTextColor(invalidColor);
                itemView.setTag(holder);
            } else {
                itemView = convertView;
                holder = (ViewHolder) convertView.getTag();
            }
            // A row whose layout has no name view is returned without binding any data.
            if (holder.textView == null) {
                return itemView;
            }
            // The tag is set on every bind because recycled rows move to new positions.
            holder.historyView.setTag(position);
            Coupon item = getItem(position);

            holder.textView.setText(item.getName());
            holder.detailView.setText(item.getDetail());
            // The validity date is formatted with the app's shared date format before it goes into
            // the localized string.
            holder.timeView.setText(getString(R.string.gc_valid_date, App.dateFormat.format(item.getDate())));
            holder.priceFreeView.setText(getString(R.string.giftcard_price, item.getTotalAmount()));
            holder.priceView.setText(getString(R.string.giftcard_price_title, item.getBalanceStr()));

            String imgUrl = item.getImg();
            // With no image URL, the icon view is hidden.
            if (!TextUtils.isEmpty(imgUrl)) {
                x.image().bind(holder.iconView, imgUrl);
                holder.iconView.setVisibility(View.VISIBLE);
            } else {
                holder.iconView.setVisibility(View.GONE);
            }

            return itemView;
        }
    };

    public View.OnClickListener historyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the position getView stored; the boxed Integer tag is unboxed by the cast.
            int position = (int) v.getTag();
            useGiftCard(position);
        }
    };

    @Override
    public boolean isActionBarEnabled() {
        return true;
    }

    @Override
    public int getTitleRes() {
        return R.string.title_giftcard_invalid;
    }

    @Override
    public int getStatsIdRes() {
        return 126;
    }

    @Override
    public void load(HttpManager http) {
        super.load(http);

        RequestParams rp = PayRequests.buildPayParams("https://api.vendor.example/giftCard/invalid/list");
        http.post(rp, new JsonCallback(this, "https://api.vendor.example/giftCard/invalid/list") {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);

                Type type = new TypeToken<ApiResult<GiftCardResponse>>() {
                }.getType();
                ApiResult<GiftCardResponse> response = gson.fromJson(result, type);
                // Success here means status 1, and other statuses go to onSuccessFail. Only the
                // first group's cards are shown, and an empty group list leaves the adapter as it
                // was.
                if (response != null && response.status == 1) {
                    List<GiftCardResponse> series = response.getResults();
                    if (series != null && series.size() > 0) {
                        GiftCardResponse giftDTO = series.get(0);
                        giftCardAdapter.setData(giftDTO.getData());
                    }
                } else {
                    super.onSuccessFail(response);
                }
            }
        });
    }

    /**
     * Requests the usage log and opens the dialog at once. The callback holds the dialog created
     * for this card, so the records go to that dialog, not to one that later replaced it.
     */
    public final void useGiftCard(int position) {
        final Coupon item = giftCardAdapter.getItem(position);
        // A null item ends the call without sending a request or opening a dialog.
        if (item == null) {
            return;
        }

        final GiftCardUseDialog dialog = GiftCardUseDialog.newInstance(item.getName(), item.getNumber());
        String giftId = item.getId();
        String url = "https://api.vendor.example/giftCard/use/log?giftId=" + giftId;
        RequestParams rp = PayRequests.buildPayParams(url);
        x.http().post(rp, new JsonCallback(null, url) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);

                Type type = new TypeToken<ApiResult<UsageRecord>>() {
                }.getType();
                ApiResult<UsageRecord> response = gson.fromJson(result, type);
                // Records are set only for status 1; otherwise onSuccessFail handles the reply and
                // the dialog shows no records.
                if (response != null && response.status == 1) {
                    List<UsageRecord> records = response.getResults();
                    dialog.setUseLogs(records);
                } else {
                    super.onSuccessFail(response);
                }
            }
        });

        // An earlier dialog is dismissed only while it is visible, and dismissAllowingStateLoss
        // lets this work even after the host's state was saved.
        if (giftCardUseDialog != null && giftCardUseDialog.isVisible()) {
            giftCardUseDialog.dismissAllowingStateLoss();
        }
        giftCardUseDialog = dialog;
        // The class name serves as the fragment tag for the dialog.
        giftCardUseDialog.show(getFragmentManager(), GiftCardUseDialog.class.getName());
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);
        // A blank header of head_height pixels in the background color sits above the rows as top
        // spacing.
        View head = new View(getContext());
        int height = getResources().getDimensionPixelOffset(R.dimen.head_height);
        head.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        head.setBackgroundResource(R.color.background);
        // The header is added before setAdapter, the order older ListView versions require.
        listView.addHeaderView(head);

        // The shared empty view gets this screen's icon and tip, shown when there are no invalid
        // cards.
        View emptyView = view.findViewById(android.R.id.empty);
        ImageView iconView = emptyView.findViewById(android.R.id.icon);
        TextView textView = emptyView.findViewById(android.R.id.text1);
        iconView.setImageResource(R.drawable.empty_giftcard);
        textView.setText(R.string.tip_price_giftcard_invalid);
        listView.setAdapter(giftCardAdapter);
    }
}
