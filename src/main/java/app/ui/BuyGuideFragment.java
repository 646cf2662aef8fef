/*
 * Shows one purchasable card product and leads the user toward buying it. initViews sets up the
 * banner's image loader, gives it three copies of Build.HOST as its first URLs, strikes through
 * the old-price text, disables the buy button and binds any cached card response. load then
 * requests the card info, stores a successful body in AppSettings and binds the fresh card.
 * bindCard is the shared step that fills the views and enables the button. Tapping the button
 * opens a yes/no dialog: yes calls App.goMain, and no leads to login or to order creation
 * depending on the account's token.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.dialog.ConfirmDialog;
import app.model.ApiResult;
import app.model.CardProduct;
import app.model.UserAccount;
import app.util.AppSettings;
import app.util.PayRequests;

import com.base.widget.BannerLayout;
import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.activitys.LoginActivity;
import com.elmevik.ws.myapp.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.xutils.HttpManager;
import org.xutils.common.util.LogUtil;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.buy_guide)
public class BuyGuideFragment extends BaseFragment implements View.OnClickListener {

    @ViewInject(R.id.banner)
    public BannerLayout banner;

    @ViewInject(R.id.tv_title)
    public TextView titleText;

    @ViewInject(R.id.tv_content)
    public TextView contentText;

    @ViewInject(R.id.tv_price)
    public TextView priceText;

    @ViewInject(R.id.tv_price_2)
    public TextView oldPriceText;

    @ViewInject(R.id.view_ok)
    public View okButton;

    /**
     * Both the loading and the failure states show default_banner, and placeholder and image alike
     * are stretched FIT_XY to fill the slot; the banner's image loader set in initViews passes
     * these options to every bind.
     */
    public ImageOptions imageOptions = new ImageOptions.Builder()
            .setLoadingDrawableId(R.drawable.default_banner)
            .setFailureDrawableId(R.drawable.default_banner)
            .setPlaceholderScaleType(ImageView.ScaleType.FIT_XY)
            .setImageScaleType(ImageView.ScaleType.FIT_XY)
            .build();

    /**
     * Stays null until a cached or fetched response is parsed, and bindCard does nothing while it
     * is null.
     */
    public CardProduct card;


    @Override
    public void load(HttpManager httpManager) {
        // The request is keyed by the currency id from App, and PayRequests.buildPayParams turns
        // the URL into the posted request parameters.
        String url = "https://api.shop.example/trade/card/info?currencyId=" + App.requireInstance().getCurrencyId();
        httpManager.post(PayRequests.buildPayParams(url), new JsonCallback(this, url) {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // The anonymous TypeToken subclass keeps the generic argument CardProduct for
                // Gson; a plain ApiResult.class would lose it.
                Type type = new TypeToken<ApiResult<CardProduct>>(){}.getType();
                ApiResult<CardProduct> result = BuyGuideFragment.this.gson.fromJson(content, type);
                // A null result or a false success flag goes to onSuccessFail and returns before
                // the card field or the views are touched.
                if(result == null || !result.isSuccess()) {
                    onSuccessFail(result);
                    return;
                }
                // If the first item is null, the card field becomes null, nothing is cached and
                // bindCard returns without changing the views.
                card = result.getFirstItem();
                if(card != null) {
                    // cache the response so the card can be shown before the next request finishes
                    AppSettings.putString("https://api.shop.example/trade/card/info?currencyId=" + App.language, content);
                }
                bindCard();
            }
        });
    }

    public final void bindCard() {
        if(this.card == null) {
            return;
        }
        // The button is enabled only here, so it stays disabled until some card has been bound.
        this.okButton.setEnabled(true);
        this.banner.setViewUrls(card.getCardImgUrl());
        this.titleText.setText(card.getCardName());
        this.contentText.setText(card.getCardDesc());
        this.priceText.setText(card.getPriceString());
        String oldPrice = card.getOldPriceString();
        // TextUtils.isEmpty treats null and "" alike, so either one hides the old price with GONE
        // so it takes no space; any other string is shown struck through.
        if(TextUtils.isEmpty(oldPrice)) {
            this.oldPriceText.setVisibility(View.GONE);
        } else {
            this.oldPriceText.setVisibility(View.VISIBLE);
            this.oldPriceText.setText(oldPrice);
        }
    }

    /**
     * Reads the body that load stored under the key built from App.language and parses it the same
     * way; a missing body or a failed result returns silently, leaving the button disabled.
     */
    public final void loadCachedCard() {
        String url = "https://api.shop.example/trade/card/info?currencyId=" + App.language;
        String content = AppSettings.getString(url);
        if(TextUtils.isEmpty(content)) {
            return;
        }
        Type type = new TypeToken<ApiResult<CardProduct>>(){}.getType();
        ApiResult<CardProduct> result = gson.fromJson(content, type);
        if(result == null || !result.isSuccess()) {
            return;
        }
        card = result.getFirstItem();
        bindCard();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on RESULT_OK while the fragment is visible, and still needs an account before
        // opening order creation; any other result is only logged. super runs afterwards in both
        // cases.
        if (resultCode == Activity.RESULT_OK && isVisible()) {
            UserAccount account = App.requireInstance().getAccount();
            if (account != null) {
                Bundle bundle = new Bundle();
                // Same "en_select" value 4 as the cancel path, so both routes open
                // OrderCreateFragment with the same argument.
                bundle.putInt("en_select", 4);
                startDetail(OrderCreateFragment.class, bundle);
            }
        } else {
            LogUtil.d("resultCode=" + resultCode);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // show returns without waiting for the user's answer, so the button is enabled again right
        // after the dialog is shown.
        view.setEnabled(false);
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setMessage(getString(R.string.buy_guide_tip));
        dialog.setCancelText(getString(R.string.no));
        dialog.setConfirmText(getString(R.string.yes));
        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                App.requireInstance().goMain(BuyGuideFragment.this, 8192);
            }
        });
        dialog.setCancelListener(new ConfirmDialog.CancelListener() {
            @Override
            public void onCancel() {
                UserAccount account = App.requireInstance().getAccount();
                // With no account or a token that fails validToken, the login screen is started
                // for a result, and onActivityResult decides what follows.
                if (account == null || !account.validToken()) {
                    Intent i = new Intent(getActivity(), LoginActivity.class);
                    i.putExtra("en_select", 0);
                    // Masking keeps only the low 16 bits, the range fragment request codes are
                    // limited to; for example a hash of 0x7A3F12C4 gives 0x12C4.
                    startActivityForResult(i, hashCode() & 0xFFFF);
                    getActivity().overridePendingTransition(R.anim.down_enter, 0);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt("en_select", 4);
                    startDetail(OrderCreateFragment.class, bundle);
                }
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show(getFragmentManager(), "buyguide");
        view.setEnabled(true);
    }

    @Override
    public int getStatsIdRes() {
        return 106;
    }

    @Override
    public void initViews(View rootView) {
        super.initViews(rootView);
        this.banner.setImageLoader(new BannerLayout.ImageLoader() {
            @Override
            public void displayImage(Context appContext, String imageUrl, ImageView imageView) {
                x.image().bind(imageView, imageUrl, imageOptions);
            }
        });
        // The banner starts with these three entries, and bindCard replaces them with the card's
        // image URLs.
        List<String> urls = new ArrayList<>();
        urls.add(Build.HOST);
        urls.add(Build.HOST);
        urls.add(Build.HOST);
        this.banner.setViewUrls(urls);
        TextView oldPriceText = this.oldPriceText;
        // OR-ing the flag adds strike-through while keeping the paint flags already set.
        oldPriceText.setPaintFlags(oldPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        this.okButton.setEnabled(false);
        this.okButton.setOnClickListener(this);
        // Runs last because bindCard writes to the banner, texts and button, which must already be
        // injected and configured.
        loadCachedCard();
    }
}
