/*
 * Lists the user's gift cards, either for browsing with a per-card usage history or, in select
 * mode, for applying cards to a pending order. initViews reads the mode and the serialized order
 * from the arguments and sets up the list, footer and bottom bar. load then posts to one of two
 * endpoints and passes the stored response to updateBottomBar, which hands the cards to the
 * adapter. In select mode, selectedOrder is shared by the adapter, the item click listener and
 * onBackPressed, which returns it as JSON to the calling activity. Each history icon carries its
 * row position in its tag for showUseLog.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import java.util.List;

import org.xutils.HttpManager;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import app.adapter.DataListAdapter;
import app.base.BaseFragment;
import app.base.JsonCallback;
import app.base.ViewHolder;
import app.dialog.Dialog2;
import app.dialog.GiftCardUseDialog;
import app.dialog.MessageDialog;
import app.model.ApiResult;
import app.model.Coupon;
import app.model.GiftCardResponse;
import app.model.UsageRecord;
import app.common.Logger;
import app.util.PayRequests;

@ContentView(R.layout.fragment_gift_card)
public class GiftCardFragment extends BaseFragment implements View.OnClickListener {
	@ViewInject(R.id.pull_to_refresh)
	public PullToRefreshLayout refreshLayout;

	@ViewInject(android.R.id.list)
	public ListView listView;

	@ViewInject(R.id.tip_top_use_card)
	public View useCardTip;

	@ViewInject(R.id.tv_need_pay)
	public TextView needPayText;

	@ViewInject(R.id.ll_bottom)
	public View bottomBar;
	/**
	 * Replaced on every showUseLog call; the callback compares against it, so only the newest
	 * dialog receives its records.
	 */
	public GiftCardUseDialog useLogDialog;
	/**
	 * Set once in initViews from "en_select". Row views take their initial visibility from it when
	 * inflated, and load uses it to pick the endpoint.
	 */
	public boolean selectMode;
	/**
	 * Parsed from "en_data_text" only when select mode is on; a null parse is replaced by an empty
	 * selection, so in select mode this is non-null after initViews.
	 */
	public Coupon.PaymentSelection selectedOrder;
	/**
	 * Last successful response item, or null before one arrives; updateBottomBar and the help menu
	 * both check for null.
	 */
	public GiftCardResponse giftCardList;

	/**
	 * Two row types: 1 for separator items flagged IS_LINE, 0 for gift cards. A recycled view is
	 * only offered to rows of the same type, so holders never mix.
	 */
	public DataListAdapter<Coupon> adapter = new DataListAdapter<Coupon>() {
		// Resolved on first use and cached per adapter; 0 means not yet loaded.
		public int redColor, goldColor, grayColor;

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			Coupon data = getItem(position);
			// A null item is treated as a card row.
			return data != null && data.IS_LINE ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View cv;
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				if (getItemViewType(position) == 1) {
					// The separator holder keeps all fields null; the nameText check further down
					// relies on that to skip binding.
					cv = LayoutInflater.from(getContext()).inflate(R.layout.item_giftcard_disable_line, null);
				} else {
					cv = LayoutInflater.from(getContext()).inflate(R.layout.item_list_giftcard, parent, false);
					holder.checkIcon = (ImageView) cv.findViewById(R.id.iv_check);
					holder.historyIcon = cv.findViewById(R.id.iv_history);
					holder.nameText = (TextView) cv.findViewById(R.id.tv_name);
					holder.priceFreeText = (TextView) cv.findViewById(R.id.tv_price_free);
					// Keeps the original ColorStateList so an enabled card can get it back after a
					// disabled card grayed out this recycled view.
					holder.priceFreeText.setTag(holder.priceFreeText.getTextColors());
					holder.timeText = (TextView) cv.findViewById(R.id.tv_time);
					holder.detailText = (TextView) cv.findViewById(R.id.tv_detail);
					holder.priceText = (TextView) cv.findViewById(R.id.tv_price);
					holder.limitText = (TextView) cv.findViewById(R.id.tv_limit);
					// Only the starting visibility; the binding below sets it again for every
					// item.
					if (selectMode) {
						holder.historyIcon.setVisibility(View.GONE);
						holder.limitText.setVisibility(View.INVISIBLE);
					} else {
						holder.limitText.setVisibility(View.GONE);
						holder.historyIcon.setVisibility(View.VISIBLE);
						// The fragment's onClick handles iv_history and reads the position from
						// the icon's tag.
						holder.historyIcon.setOnClickListener(GiftCardFragment.this);
					}
				}
				cv.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				cv = convertView;
			}

			// Separator rows have nothing to bind.
			if (holder.nameText == null) {
				return cv;
			}

			Coupon data = getItem(position);
			holder.nameText.setText(data.getName());
			holder.detailText.setText(data.getDetail());
			holder.timeText.setText(getString(R.string.gc_valid_date, App.dateFormat.format(data.getDate())));
			holder.priceFreeText.setText(getString(R.string.giftcard_price, data.getTotalAmount()));
			holder.priceText.setText(getString(R.string.giftcard_balance, data.getBalanceStr()));

			if (data.isEnable()) {
				cv.setActivated(true);
				holder.historyIcon.setActivated(true);
				// Restores the colors saved at inflation.
				holder.priceFreeText.setTextColor((ColorStateList) holder.priceFreeText.getTag());
				if (redColor == 0) {
					redColor = getResources().getColor(R.color.red);
				}
				if (goldColor == 0) {
					goldColor = getResources().getColor(R.color.textGold);
				}
				// In select mode the balance is gold and the deduction red; when browsing, the
				// balance is red and the deduction text is hidden.
				if (selectMode) {
					holder.priceText.setTextColor(goldColor);
					holder.limitText.setTextColor(redColor);
				} else {
					holder.priceText.setTextColor(redColor);
					holder.limitText.setVisibility(View.GONE);
				}
			} else {
				cv.setActivated(false);
				holder.historyIcon.setActivated(false);
				if (grayColor == 0) {
					grayColor = getResources().getColor(R.color.textGrayB4);
				}
				// Unlike the other colors, this one is fetched on every bind.
				holder.priceText.setTextColor(getResources().getColor(R.color.textGray));
				holder.limitText.setTextColor(grayColor);
				holder.priceFreeText.setTextColor(grayColor);
			}

			if (selectMode) {
				holder.historyIcon.setVisibility(View.GONE);
				// The amount this card would take off the order. When it is positive, the check
				// mark and deduction show; for example a currency of "$" and 12.5 gives "-$12.50".
				double price = selectedOrder.getDeductiblePrice(data);
				if (price > 0) {
					holder.checkIcon.setVisibility(View.VISIBLE);
					holder.limitText.setVisibility(View.VISIBLE);
					holder.limitText.setText(String.format("-%s%.2f", data.getCurrency(), price));
				} else {
					holder.checkIcon.setVisibility(View.GONE);
					holder.limitText.setVisibility(View.GONE);
				}
			} else {
				holder.historyIcon.setVisibility(View.VISIBLE);
				// The history icon's tag carries the adapter position that onClick passes to
				// showUseLog.
				holder.historyIcon.setTag(position);
				holder.checkIcon.setVisibility(View.GONE);
			}
			return cv;
		}
	};
	/**
	 * Registered only in select mode, yet it still checks the flag.
	 */
	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (!selectMode) {
				return;
			}

			// Turns the ListView position into an adapter index by removing header rows.
			position -= listView.getHeaderViewsCount();
			Coupon item = adapter.getItem(position);
			if (item == null || !item.isEnable()) {
				return;
			}

			// Any result other than ST_SELECT_FULL redraws the list so check marks and deductions follow the
			// new selection. The remaining price text is refreshed in both cases.
			int result = selectedOrder.trySelect(item);
			// ST_SELECT_FULL: the selected cards already cover the remaining price
			if (result == Coupon.PaymentSelection.ST_SELECT_FULL) {
				// Shows the remaining price; the list is not redrawn because the selection was
				// rejected.
				new MessageDialog(null, getString(R.string.gc_select_full, selectedOrder.getLeftPriceStr()),
					getString(R.string.btn_i_know),
					null, null, getContext(), Dialog2.DialogStyle.Alert, null).show();
			} else {
				adapter.notifyDataSetChanged();
			}
			needPayText.setText(selectedOrder.getLeftPriceStr());
		}
	};

	@Override
	public void load(HttpManager http) {
		super.load(http);
		// With an order to pay, this asks for cards usable on that order. Otherwise it fetches the
		// plain list with no tip or separator handling.
		if (selectMode && selectedOrder != null) {
			// Every query value comes from selectedOrder except the currency, which comes from the
			// App instance; siteId is filled from getAirplaneId.
			String url = String.format("https://api.shop.example/giftCard/order/list?countryId=%s&packageId=%s&phoneId=%s&addressId=%s&siteId=%s&couponId=%s&tradeType=order" +
				"&currencyId=%s", selectedOrder.getCountryId(), selectedOrder.getPackageId(), selectedOrder.getPhoneId(), selectedOrder.getAddressId(),
				selectedOrder.getAirplaneId(), selectedOrder.getCouponId(), App.requireInstance().getCurrencyId());
			http.post(PayRequests.buildPayParams(url), new JsonCallback(this, url) {
				@Override
				public void onSuccess(String result) {
					super.onSuccess(result);
					ApiResult<GiftCardResponse> response = gson.fromJson(result, new TypeToken<ApiResult<GiftCardResponse>>() {
					}.getType());

					if (response != null && response.isSuccess()) {
						// Stored before the list is touched, so the separator inserted below
						// becomes part of what updateBottomBar hands to the adapter.
						giftCardList = response.getFirstItem();
						List<Coupon> dataList = giftCardList != null ? giftCardList.getData() : null;
						if (dataList != null && dataList.size() > 0) {
							useCardTip.setVisibility(View.VISIBLE);
							// Inserts one separator before the first disabled card and stops, so
							// the stale size bound is never reached after the insert. For enabled,
							// enabled, disabled it lands at index 2; if every card is enabled,
							// none is added.
							for (int i = 0, size = dataList.size(); i < size; i++) {
								if (!dataList.get(i).isEnable()) {
									dataList.add(i, new Coupon(true));
									break;
								}
							}
						} else {
							useCardTip.setVisibility(View.GONE);
						}
						updateBottomBar();
					} else {
						// On failure the tip is hidden, the previous list stays, and the base
						// class handles the error.
						useCardTip.setVisibility(View.GONE);
						super.onSuccessFail(response);
					}
				}
			});
		} else {
			String url = "https://api.shop.example/giftCard/list";
			http.post(PayRequests.buildPayParams(url), new JsonCallback(this, url) {
				@Override
				public void onSuccess(String result) {
					super.onSuccess(result);
					ApiResult<GiftCardResponse> response = gson.fromJson(result, new TypeToken<ApiResult<GiftCardResponse>>() {
					}.getType());

					if (response != null && response.isSuccess()) {
						giftCardList = response.getFirstItem();
						updateBottomBar();
					} else {
						super.onSuccessFail(response);
					}
				}
			});
		}
	}

	/**
	 * Does nothing until a response has been stored. The remaining-price text is refreshed only
	 * when an order exists.
	 */
	public final void updateBottomBar() {
		if (giftCardList == null) {
			return;
		}

		if (selectedOrder != null) {
			needPayText.setText(selectedOrder.getLeftPriceStr());
		}

		adapter.setData(giftCardList.getData());
	}

	/**
	 * The dialog is created before the request goes out. The callback fills that dialog only
	 * if useLogDialog still holds it when the response arrives.
	 */
	public final void showUseLog(int position) {
		// The position comes from the history icon's tag, set in getView.
		Coupon data = adapter.getItem(position);
		if (data == null) {
			return;
		}

		// Only a dialog that is still visible is dismissed before it is replaced.
		if (useLogDialog != null && useLogDialog.isVisible()) {
			useLogDialog.dismissAllowingStateLoss();
		}
		useLogDialog = GiftCardUseDialog.newInstance(data.getName(), data.getNumber());
		useLogDialog.show(getFragmentManager(), GiftCardUseDialog.class.getName());
		// Final copy captured by the callback for the identity check.
		final GiftCardUseDialog logDialogForCard = useLogDialog;

		String url = "https://api.shop.example/giftCard/use/log?giftId=" + data.getId();
		x.http().post(PayRequests.buildPayParams(url), new JsonCallback(null, url) {
			@Override
			public void onSuccess(String result) {
				super.onSuccess(result);
				ApiResult<UsageRecord> response = gson.fromJson(result, new TypeToken<ApiResult<UsageRecord>>() {
				}.getType());

				if (response != null && response.isSuccess()) {
					List<UsageRecord> list = response.getResults();
					// A later tap replaces useLogDialog, so a response for an older dialog is
					// dropped.
					if (useLogDialog == logDialogForCard) {
						logDialogForCard.setUseLogs(list);
					}
				} else {
					super.onSuccessFail(response);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		Bundle bundle;
		switch (v.getId()) {
			case R.id.tv_add:
				startDetail(AddGiftCardFragment.class, null);
				break;
			case R.id.tv_buy:
				startDetail(BuyGiftCardFragment.class, null);
				break;
			case R.id.iv_history:
				showUseLog((Integer) v.getTag());
				break;
			case R.id.toolbar_menu:
				String link = null;
				if (giftCardList != null) {
					link = giftCardList.getGuideLink();
				}
				// The link must be longer than 3 characters; it is passed to WebFragment under
				// "en_url".
				if (link != null && link.length() > 3) {
					bundle = new Bundle();
					bundle.putString("en_url", link);
					LogUtil.d("jumpTo: H5Fragment:" + link);
					startDetail(WebFragment.class, bundle);
				}
				break;
			case R.id.btn_show_invalid:
				startDetail(InvalidGiftCardFragment.class, null);
				break;
		}
	}

	@Override
	public void onDestroy() {
		// Released once and set to null, so a second call does not release it again.
		if (refreshLayout != null) {
			refreshLayout.release();
			refreshLayout = null;
		}
		super.onDestroy();
	}

	@Override
	public void initViews(View root_view) {
		Bundle bundle = arguments;
		// The assignments inside the condition run in order: selectMode is set whenever arguments
		// exist, and the order is parsed only if selectMode came out true.
		if (bundle != null && (selectMode = bundle.getBoolean("en_select", false)) &&
			(selectedOrder = gson.fromJson(bundle.getString("en_data_text"), Coupon.PaymentSelection.class)) == null) {
			Logger.info("should not be there:mOrder is null");
			selectedOrder = new Coupon.PaymentSelection();
		}
		// The view fields are used only after this call.
		super.initViews(root_view);

		// Both pull gestures are turned off here.
		refreshLayout.setPullUpEnable(false);
		refreshLayout.setPullDownEnable(false);
		refreshLayout.setOnPullListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				onLoadComplete(x.http());
				refreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
			}

			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				// Success is reported right after the request is posted, without waiting for the
				// response.
				load(x.http());
				refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
			}
		});

		listView.setEmptyView(root_view.findViewById(android.R.id.empty));
		listView.setAdapter(adapter);
		// btn_show_invalid is wired both in the layout and in the footer inflated below.
		root_view.findViewById(R.id.btn_show_invalid).setOnClickListener(this);

		TextView btn = (TextView) root_view.findViewById(R.id.toolbar_menu);
		btn.setText(R.string.home_btn_help);
		btn.setOnClickListener(this);

		// Inflated without a parent; it is added below every card row.
		View v = LayoutInflater.from(getContext()).inflate(R.layout.item_giftcard_foot, null);
		v.findViewById(R.id.btn_show_invalid).setOnClickListener(this);
		listView.addFooterView(v);

		// Select mode hides the bottom bar and the footer spacer and enables card taps; browse
		// mode wires the add and buy buttons instead.
		if (selectMode) {
			listView.setOnItemClickListener(itemClickListener);
			bottomBar.setVisibility(View.GONE);
			v.findViewById(R.id.spacer).setVisibility(View.GONE);
		} else {
			bottomBar.setVisibility(View.VISIBLE);
			root_view.findViewById(R.id.tv_add).setOnClickListener(this);
			root_view.findViewById(R.id.tv_buy).setOnClickListener(this);
		}
	}

	@Override
	public int getTitleRes() {
		return R.string.setting_btn_my_gift_card;
	}

	@Override
	public boolean isActionBarEnabled() {
		return true;
	}

	@Override
	public boolean onBackPressed() {
		// Arguments exist here because select mode is set only from them. The selection goes back
		// as JSON under "en_json", with "value_type" echoed from the arguments.
		if (selectMode && selectedOrder != null) {
			Intent data = new Intent();
			data.putExtra("value_type", arguments.getInt("value_type"));
			data.putExtra("en_json", gson.toJson(selectedOrder));
			getActivity().setResult(Activity.RESULT_OK, data);
		}
		return super.onBackPressed();
	}

	@Override
	public int getStatsIdRes() {
		return 119;
	}
}
