/*
 * Shows one data package's details from the server and lets the user go on to order it. packageId
 * and countryId come from the fragment arguments, and load requests the detail with them and the
 * app's currency id. The response is stored in packageInfo, and bindPackageViews fills the image,
 * prices and embedded web page from it. The buy button needs packageInfo and countryId, then
 * passes the account from requireLogin to openPackageList. openPackageList opens
 * OrderCreateFragment only when that account is non-null, and onActivityResult tries again after
 * an OK result.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.common.NetworkUtils;
import app.model.ApiResult;
import app.model.DataPackage;
import app.model.UserAccount;
import app.util.AppSettings;
import app.util.PayRequests;

import org.xutils.HttpManager;
import org.xutils.common.util.LogUtil;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_package_detail)
public class PackageDetailFragment2 extends BaseFragment {

    @ViewInject(R.id.tv_image_name)
    private TextView packageNameView;

    @ViewInject(R.id.tv_price_unit)
    private TextView currencyView;

    @ViewInject(R.id.tv_price)
    private TextView priceView;

    @ViewInject(R.id.tv_price_2)
    private TextView purchasePriceView;

    @ViewInject(R.id.iv_image)
    private ImageView packageImageView;

    @ViewInject(R.id.web_view)
    private WebView webView;


    private String packageId;
    private String countryId;
    /**
     * The same default drawable is used while loading and on failure; ARGB_4444 stores two bytes
     * per pixel.
     */
    private ImageOptions imageOptions = new ImageOptions.Builder()
            .setLoadingDrawableId(R.drawable.default_pak)
            .setFailureDrawableId(R.drawable.default_pak)
            .setImageScaleType(ImageView.ScaleType.FIT_XY)
            .setConfig(Bitmap.Config.ARGB_4444)
            .build();
    /**
     * Stays null until the detail request succeeds; the buy handler checks it before ordering.
     */
    private DataPackage packageInfo;

    @Event(R.id.btn_buy)
    private void onClick(View view) {
        // Before the detail has arrived, a buy tap only shows a wait tip.
        if (packageInfo != null && !TextUtils.isEmpty(countryId)) {
            App app = App.requireInstance();
            // Passes whatever account requireLogin returns; a null account makes openPackageList
            // do nothing.
            UserAccount account = app.requireLogin(this, hashCode());
            openPackageList(account, countryId, packageInfo.getId());
        } else {
            showToast(R.string.tip_wait_please);
        }
    }

    @Override
    public void load(HttpManager http) {
        super.load(http);
        // orderCode is always an empty string; the ids are inserted as they are, without URL
        // encoding.
        String url = String.format("https://api.service.example/packages/detail/v2" +
                        "?packageId=%s&countryId=%s&orderCode=%s&currencyId=%s",
                packageId,
                countryId,
                "",
                App.requireInstance().getCurrencyId());
        http.post(PayRequests.buildPayParams(url),
                new JsonCallback(this, url) {
                    @Override
                    public void onSuccess(String result) {
                        super.onSuccess(result);
                        ApiResult<DataPackage> apiResult = gson.fromJson(result,
                                new TypeToken<ApiResult<DataPackage>>() {
                                }.getType());
                        if (apiResult != null && apiResult.isSuccess()) {
                            packageInfo = (DataPackage) apiResult.getFirstItem();
                            bindPackageViews();
                        } else {
                            super.onSuccessFail(apiResult);
                        }
                    }
                });

    }

    private void bindPackageViews() {
        if (packageInfo != null) {
            x.image().bind(packageImageView, packageInfo.getPackageImg(), imageOptions);
            packageNameView.setText(packageInfo.getPackageName());
            String currency = packageInfo.getCurrency();
            currencyView.setText(currency);
            // Both prices use TWO_DECIMAL_FORMAT. The purchase price carries the currency in
            // front, is struck through by the flag set in initViews, and shows only when
            // showPurchase is true.
            priceView.setText(AppSettings.TWO_DECIMAL_FORMAT.format(packageInfo.getPackagePrice()));
            purchasePriceView.setText(currency + AppSettings.TWO_DECIMAL_FORMAT.format(packageInfo.getPurchasePrice()));
            if (packageInfo.showPurchase()) {
                purchasePriceView.setVisibility(View.VISIBLE);
            } else {
                purchasePriceView.setVisibility(View.GONE);
            }
            String url = packageInfo.getPackageUrl();
            if (!TextUtils.isEmpty(url)) {
                if (!url.contains("://")) {
                    url = "http://" + url;
                }
                webView.loadUrl(url);
            }
            LogUtil.d("PackageDetail:" + packageInfo.getPackageName() + ",url=" + url);
        } else {
            LogUtil.e("PackageDetail:Package is null");
        }
    }


    private void openPackageList(UserAccount account, String countryId, String id) {
        if (account != null) {
            Bundle bundle = new Bundle();
            bundle.putString("en_country_id", countryId);
            bundle.putString("en_id", id);
            // Opens OrderCreateFragment with the country, package id and an en_select flag of 1.
            bundle.putInt("en_select", 1);
            startDetail(OrderCreateFragment.class, bundle);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result intent is replaced so that en_jump can be set to false before super
        // handles it.
        if (data == null) {
            data = new Intent();
        }
        data.putExtra("en_jump", false);
        // Retries the order only for an OK result while the fragment is visible and an account is
        // present.
        if (resultCode == Activity.RESULT_OK && isVisible()) {
            App app = App.requireInstance();
            UserAccount account = app.getAccount();
            if (account != null) {
                openPackageList(account, countryId, packageInfo.getId());
            }
        } else {
            LogUtil.d("resultCode=" + resultCode);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            // When online the WebView uses its default caching; when offline it serves cached
            // pages even if they are stale.
            if (NetworkUtils.isConnected(getContext())) {
                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            } else {
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }
            webView.onResume();
        }
        // Fills the ids only when they are still null, keeping values already read in initViews.
        if (arguments != null) {
            if (packageId == null) {
                packageId = arguments.getString("en_id", "");
            }
            if (countryId == null) {
                countryId = arguments.getString("en_country_id", "");
            }
        }
    }

    @Override
    public void initViews(View contentView) {
        // initViews always overwrites the ids from the arguments, whereas onResume fills only the
        // missing ones.
        if (arguments != null) {
            packageId = arguments.getString("en_id", "");
            countryId = arguments.getString("en_country_id", "");
        }
        super.initViews(contentView);
        // Strike-through is added once, on top of the view's existing paint flags.
        purchasePriceView.setPaintFlags(purchasePriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

    }

    @Override
    public int getStatsIdRes() {
        return 131;
    }

    @Override
    public int getTitleRes() {
        return R.string.title_package_detail;
    }

}
