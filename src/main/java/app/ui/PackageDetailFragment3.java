package app.ui;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.base.widget.FillGridView;
import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.adapter.DataListAdapter;
import app.model.UserAccount;
import app.model.ApiResult;
import app.model.DataPackage;
import app.dialog.Dialog2;
import app.dialog.DialogClickListener;
import app.dialog.MessageDialog;
import app.common.NetworkUtils;
import app.util.AppSettings;
import app.util.PayRequests;

import org.xutils.HttpManager;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_buypackage)
public class PackageDetailFragment3 extends BaseFragment implements View.OnClickListener {
	/** 国家ID */
	public String countryId = "";
	/** 套餐ID */
	public String packageId = "";
	public int selectMode = 0;
	public String countryName;
	public DataPackage selectedPackage;

	@ViewInject(R.id.appbar) public AppBarLayout appBar;
	@ViewInject(R.id.ll_content) public LinearLayout llContent;
	@ViewInject(R.id.gv_pakcage_list) public FillGridView packageList;
	public DataListAdapter<DataPackage> packageAdapter = new DataListAdapter<DataPackage>() {
		public int blueColor;

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Resources are read lazily here because the adapter is built at field init, before
			// the fragment is attached.
			if (blueColor == 0) {
				blueColor = getResources().getColor(R.color.gc_blue);
				getResources().getColor(R.color.gc_gray_66);
			}
			if (convertView == null)
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_packagenew_list, parent, false);
			final TextView textView = (TextView) convertView;
			final DataPackage data = getItem(position);
			textView.setText(data.getPackageName());
			// Selection is decided now but applied in a posted runnable, so it takes effect after
			// the grid finishes binding this view.
			final boolean selected = data.equals(selectedPackage);
			textView.post(new Runnable() {
				@Override public void run() {
					textView.setSelected(selected);
				}
			});
			return convertView;
		}
	};

	@ViewInject(R.id.tv_background) public ImageView bgImage;
	@ViewInject(R.id.tv_package_name) public TextView tvPackageName;
	@ViewInject(R.id.tv_country) public TextView tvCountry;
	@ViewInject(R.id.tv_content) public TextView tvContent;
	@ViewInject(R.id.tv_price) public TextView tvPrice;

	@ViewInject(R.id.tv_price_2) public TextView tvPurchasePrice;
	@ViewInject(R.id.tv_price_flag) public TextView tvPriceFlag;
	// 是否需要卡片
	@ViewInject(R.id.btn_buy_card) public TextView btnBuyCard;
	@ViewInject(R.id.btn_hire_card) public TextView btnHireCard;

	@ViewInject(R.id.tv_shop_info) public TextView tvShopInfo;
	@ViewInject(R.id.tv_buy_tip) public TextView tvBuyTip;
	@ViewInject(R.id.tv_help) public TextView tvHelp;
	@ViewInject(R.id.ll_webview) public ViewGroup llWebView;
	public WebView webView;
	public ImageOptions imageOptions = new ImageOptions.Builder()
			.setLoadingDrawableId(R.drawable.home_banner_blank)
			.setFailureDrawableId(R.drawable.home_banner_blank)
			.setPlaceholderScaleType(ImageView.ScaleType.FIT_XY)
			.setImageScaleType(ImageView.ScaleType.FIT_XY)
			.build();

	@Override public void load(HttpManager http) {
		super.load(http);
		// With no member yet, a user fetch is started and given a short head start. The package
		// request goes ahead regardless.
		if (App.currentMember == null) {
			App.requireInstance().fetchUser(null);
			SystemClock.sleep(100);
		}
		String url = String.format("https://api.vendor.example/packages/query/v2?countryId=%s&currencyId=%s", countryId, App.requireInstance().getCurrencyId());
		http.post(PayRequests.buildPayParams(url), new JsonCallback(this, url) {
			@Override public void onSuccess(String s) {
				super.onSuccess(s);
				ApiResult<DataPackage> result = gson.fromJson(s, new TypeToken<ApiResult<DataPackage>>(){}.getType());
				if (result != null && result.isSuccess()) {
					packageAdapter.setData(result.getResults());
					// 选择第一个套餐
					if (selectedPackage == null) {
						selectedPackage = (DataPackage) result.getFirstItem();
						packageAdapter.notifyDataSetChanged();
						updateViews();
					}
				} else
					super.onSuccessFail(result);
			}
		});
	}

	@Override public void initViews(View view) {
		if (getArguments() != null) {
			// Each default is the current field value, so a missing key leaves the field
			// unchanged. A missing country name stays null.
			packageId = getArguments().getString("en_id", packageId);
			countryId = getArguments().getString("en_country_id", countryId);
			countryName = getArguments().getString("en_country_name", null);
		}
		super.initViews(view);

		// Mode 6 means hire, 4 means buy, and anything else clears both card buttons.
		if (selectMode == 6) btnHireCard.setSelected(true);
		else if (selectMode == 4) btnBuyCard.setSelected(true);
		else {
			btnBuyCard.setSelected(false);
			btnHireCard.setSelected(false);
		}
		btnBuyCard.setOnClickListener(this);
		btnHireCard.setOnClickListener(this);
		tvShopInfo.setOnClickListener(this);
		tvHelp.setOnClickListener(this);
		tvBuyTip.setOnClickListener(this);
		view.findViewById(R.id.view_ok).setOnClickListener(this);
		// Flags are OR-ed so the strike-through on the original price adds to the existing paint
		// flags.
		tvPurchasePrice.setPaintFlags(tvPurchasePrice.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
		// The argument name shows until a selected package with a non-empty country name replaces
		// it.
		if (countryName != null)
			tvCountry.setText(countryName);

		// 启用WebView
		webView = new WebView(getContext());
		webView.setBackgroundResource(R.color.gc_white);
		llWebView.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		webView.setWebViewClient(new WebViewClient());
		WebSettings settings = webView.getSettings();
		settings.setSupportZoom(true);
		settings.setDisplayZoomControls(false);
		settings.setDomStorageEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setAppCacheEnabled(true);// APP使用缓存
		settings.setBlockNetworkImage(false);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

		packageList.setAdapter(packageAdapter);
		packageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedPackage = packageAdapter.getItem(position);
				packageAdapter.notifyDataSetChanged();
				updateViews();
			}
		});

		appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			@Override public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
				if (offset <= - appBarLayout.getTotalScrollRange())
					llContent.setVisibility(View.INVISIBLE);
				else
					llContent.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Hire button is shown only in safe mode; INVISIBLE keeps its layout space. Package fields
	 * below are skipped until a package is selected.
	 */
	public final void updateViews() {
		if (App.safeMode) {
			btnHireCard.setVisibility(View.VISIBLE);
			btnHireCard.setEnabled(true);
		} else {
			btnHireCard.setVisibility(View.INVISIBLE);
			btnHireCard.setEnabled(true);
		}
		if (selectedPackage == null) return;
		String imgUrl = selectedPackage.getPackageImg();
		if (!TextUtils.isEmpty(imgUrl)) {
			x.image().bind(bgImage, imgUrl, imageOptions);
		}
		tvPackageName.setText(selectedPackage.getPackageName());
		tvContent.setText(selectedPackage.getPackageSummary());

		String currency = selectedPackage.getCurrency();
		tvPrice.setText(currency + AppSettings.TWO_DECIMAL_FORMAT.format(selectedPackage.getPackagePrice()));

		tvPurchasePrice.setText(currency + AppSettings.TWO_DECIMAL_FORMAT.format(selectedPackage.getPurchasePrice()));
		if (selectedPackage.showPurchase()) tvPurchasePrice.setVisibility(View.VISIBLE);
		else tvPurchasePrice.setVisibility(View.GONE);

		String countryName = selectedPackage.getCountryName();
		if (tvCountry != null && !TextUtils.isEmpty(countryName)) {
			tvCountry.setText(countryName);
		}
		if (selectedPackage.isShowDiscount()) {
			tvPriceFlag.setText(selectedPackage.getDiscountTitle());
			tvPriceFlag.setVisibility(View.VISIBLE);
		} else tvPriceFlag.setVisibility(View.GONE);
		// 加载WebView网页
		loadPackageUrl(selectedPackage.getPackageUrl());
	}

	public final void openPayPage(UserAccount account, String countryId, String packageId, int selectModal) {
		if (account != null) {
			Bundle args = new Bundle();
			args.putString("en_country_id", countryId);
			args.putString("en_id", packageId);
			// Bit 1 is always set on top of the card mode, so 0 becomes 1, 4 becomes 5 and 6
			// becomes 7.
			args.putInt("en_select", 1 | selectModal);
			startDetail(OrderCreateFragment.class, args);
		}
	}

	public final void loadPackageUrl(String url) {
		if (webView != null && !TextUtils.isEmpty(url) && !TextUtils.isEmpty(url)) {
			if (!url.contains("://")) url = "https://" + url;
			webView.loadUrl(url);
		}
	}

	@Override
	@Event(R.id.view_ok)
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.view_ok:
				// No selection means the list never loaded, so a network error is shown.
				if (selectedPackage == null) {
					showToast(R.string.title_network_err);
				} else {
					// The login result may be null. openPayPage does nothing for a null account.
					final UserAccount account = App.requireInstance().requireLogin(this, hashCode());
					// Bit 4 is set for both buy (4) and hire (6), so the card prompt appears only
					// when neither card option is chosen.
					if ((4 & selectMode) == 0 && account != null && account.isNoBindCard()) {
						new MessageDialog(null, getString(R.string.tip_buy_package_need_card) , getString(R.string.btn_no_need), null, new String[]{getString(R.string.btn_need)}, getContext(), Dialog2.DialogStyle.Alert, new DialogClickListener() {
							@Override
							public void onClick(Dialog2 dialog, int which) {
								// Any non-negative button index adds the card bit. The pay page
								// opens either way.
								if (which >= 0)
									selectMode |= 4;
								openPayPage(account, countryId, selectedPackage.getId(), selectMode);
							}
						}).setCancelable(true).show();
					} else openPayPage(account, countryId, selectedPackage.getId(), selectMode);
				}
				break;
			case R.id.btn_buy_card:
				// The two card buttons are exclusive. Tapping the selected one returns the mode to
				// 0.
				btnHireCard.setSelected(false);
				if (btnBuyCard.isSelected()) {
					selectMode = 0;
					btnBuyCard.setSelected(false);
				} else {
					selectMode = 4;
					btnBuyCard.setSelected(true);
				}
				break;
			case R.id.btn_hire_card:
				btnBuyCard.setSelected(false);
				if (btnHireCard.isSelected()) {
					selectMode = 0;
					btnHireCard.setSelected(false);
				} else {
					selectMode = 6;
					btnHireCard.setSelected(true);
				}
				break;
			case R.id.tv_buy_tip:
				if (selectedPackage != null) {
					// Only hire mode (6) has both bits 2 and 4 set. Buy mode (4) and no card (0)
					// get the buy tip.
					if ((selectMode & 6) == (2 | 4)) {
						loadPackageUrl(selectedPackage.getUrlTipForLease());
					} else
						loadPackageUrl(selectedPackage.getUrlTipForBuy());
				}
				break;
			case R.id.tv_help:
				if (selectedPackage != null)
					loadPackageUrl(selectedPackage.getUrlUserExplain());
				break;
			case R.id.tv_shop_info:
				if (selectedPackage != null)
					loadPackageUrl(selectedPackage.getPackageUrl());
				break;
			default:
		}
	}

	@Override public void onPause() {
		webView.onPause();
		super.onPause();
	}

	/**
	 * Cache mode is chosen on every resume. When offline, a cached page is used before the
	 * network.
	 */
	@Override public void onResume() {
		super.onResume();
		if (webView != null) {
			if (NetworkUtils.isNetworkAvailable(getContext())) {
				webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			} else {
				webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			}
			webView.onResume();
		}
	}

	@Override public void onDestroyView() {
		if (webView != null) {
			llWebView.removeView(webView);
			webView.destroy();
			webView = null;
		}
		super.onDestroyView();
	}
}
