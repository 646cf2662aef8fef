/*
 * Shows one data package. A request built from the package, country and order ids in the
 * arguments, plus the app's current currency, returns the package details. fillViews writes those
 * details into an image, a name, the data and talk-time texts, and a WebView that loads the
 * package's page. initViews reads the arguments and adds a full-size WebView to the root view.
 * onResume picks the WebView cache mode from the network state, and onDestroyView removes and
 * destroys the WebView.
 */
package app.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.model.ApiResult;
import app.model.DataPackage;
import app.common.NetworkUtils;
import app.util.AppSettings;
import app.util.PayRequests;

import org.xutils.HttpManager;
import org.xutils.common.util.LogUtil;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 *	套餐详情页
 *
 */
@ContentView(R.layout.number_detail)
public class PackageDetailFragment extends BaseFragment {

	@ViewInject(R.id.iv_image) public ImageView packageImage;	// 国家背景图
	@ViewInject(R.id.tv_image_name) public TextView packageNameText;// 套餐名
	@ViewInject(R.id.tv_time) public TextView timeText;	// 通话时间
	@ViewInject(R.id.tv_flow) public TextView flowText;	// 数据流量

	/**
	 * Filled from the arguments in initViews and used to build the detail request in load.
	 */
	public String countryName = null;	// 国家名
	public String packageId = null;	// 套餐ID
	public String countryId = null;	// 国家ID
	public String orderCode;	// 订单编号

	/**
	 * Holds the first item of a successful detail answer; fillViews only logs an error while it is
	 * null.
	 */
	public DataPackage packageDetail = null;	// 套餐详情

	public WebView webView;


	@Override
	public void initData() {
		super.initData();
		// When no country name was passed, setTitle is skipped and the title stays as set by the
		// base class.
		if (countryName != null) {
			setTitle(countryName);
		}
	}

	public ImageOptions imageOptions = new ImageOptions.Builder()
			.setLoadingDrawableId(R.drawable.default_pak)
			.setImageScaleType(ImageView.ScaleType.FIT_XY).build();

	/** 显示套餐数据 */
	public final void fillViews() {
		if (packageDetail != null) {
			x.image().bind(packageImage, packageDetail.getPackageImg(), imageOptions);
			packageNameText.setText(packageDetail.getPackageName());

			int dataMb = packageDetail.getDataFlow();
			// A negative amount is shown as unlimited.
			if (dataMb < 0) {
				flowText.setText(R.string.pak_unlimit);
			} else {
				String text;
				// Amounts below 1024 are shown in M; larger ones are divided by 1024, so 512 gives
				// 512M and 1536 gives 1.5, which is formatted by FLEXIBLE_DECIMAL_FORMAT before
				// the G suffix.
				if (dataMb < 1024) {
					text = dataMb + "M";
				} else {
					double gb = ((float)dataMb) / 1024;
					text = AppSettings.FLEXIBLE_DECIMAL_FORMAT.format(gb) + "G";
				}
				flowText.setText(getString(R.string.pak_data_flow, text));
			}

			int talkTime = packageDetail.getTalkTime();
			// A negative talk time is shown as unlimited, the same rule as the data amount.
			if (talkTime < 0) {
				timeText.setText(R.string.pak_unlimit);
			} else {
				timeText.setText(getString(R.string.pak_call_time, talkTime));
			}

			String url = packageDetail.getPackageUrl();
			// webView is null after onDestroyView, so an answer that arrives late does not load a
			// page.
			if (webView != null && !TextUtils.isEmpty(url)) {
				if (!url.contains("://")) {
					url = "http://" + url;
				}
				webView.loadUrl(url);
			}
			LogUtil.d("PackageDetail:"+ packageDetail.getPackageName() + ",url="+url);
		} else {
			LogUtil.e("PackageDetail:Package is null");
		}
	}

	@Override
	public void load(HttpManager http) {
		super.load(http);
		// Missing arguments were replaced by empty strings in initViews, so the query carries
		// empty values rather than the text null.
		String url = String.format("https://api.service.example/packages/detail/v2?packageId=%s&countryId=%s&orderCode=%s&currencyId=%s",
				packageId, countryId, orderCode, App.requireInstance().getCurrencyId());
		JsonCallback callback = new JsonCallback(this, url) {
			@Override
			public void onSuccess(String text) {
				super.onSuccess(text);
				ApiResult<DataPackage> apiResult = gson.fromJson(text, new TypeToken<ApiResult<DataPackage>>(){}.getType());
				if (apiResult != null && apiResult.isSuccess()) {
					packageDetail = apiResult.getFirstItem();
					fillViews();
				} else {
					super.onSuccessFail(apiResult);
				}
			}
		};
		http.post(PayRequests.buildPayParams(url), callback);
	}

	@Override
	public void initViews(View view) {
		Bundle args = this.arguments;
		if (args != null) {
			countryName = args.getString("en_country_name");
			// Each id defaults to an empty string, while countryName has no default and may stay
			// null.
			packageId = args.getString("en_id", "");
			countryId = args.getString("en_country_id", "");
			orderCode = args.getString("orderCode", "");
		}
		super.initViews(view);

		// 创建 WebView
		webView = new WebView(getContext());
		webView.setBackgroundResource(R.color.gc_white);

		// The WebView is added to the root view, which must be a ViewGroup; -1 is MATCH_PARENT for
		// both width and height.
		ViewGroup root = (ViewGroup)view;
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1,-1);
		root.addView(webView, params);

		WebSettings settings = webView.getSettings();
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		// Pinch zoom works while the on-screen zoom buttons stay hidden.
		settings.setDisplayZoomControls(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (webView != null) {
			// With no connection, cached pages are used when present, so an earlier visit can
			// still be shown offline.
			if (NetworkUtils.isConnected(getContext())) {
				webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			} else {
				webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			}
			// Resumes the WebView's own processing after the cache mode is set.
			webView.onResume();
		}
	}

	@Override
	public void onPause() {
		webView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		if (webView != null) {
			((ViewGroup) getView()).removeView(webView);
			webView.destroy();
			webView = null;
		}
		super.onDestroyView();
	}

	@Override
	public int getStatsIdRes() {
		return 147;
	}

	@Override
	public int getTitleRes() {
		return R.string.title_number_detail;
	}
}
