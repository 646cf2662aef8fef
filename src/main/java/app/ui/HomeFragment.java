/*
 * Drives the home tab. It fills the banner carousel, menu grid, hot-country row, opened-country
 * count and promo banners, first from cached JSON through refreshFromCache and then from a series
 * of POST requests sent by load. A successful network result for the menu, hot countries or banner
 * sets a loaded flag, so later load calls skip that request and the cache no longer overwrites
 * that section. Taps that need a signed-in user go through getUserForAction with an integer code,
 * and onActivityResult decodes the same numbering after login to resume the tapped action. Menu
 * items, bulletins and banners all end in handleMenuClick, openWebPageWithTitle or startDetail.
 */
package app.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.base.widget.BannerLayout;
import com.base.widget.GridViewPager;
import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.activitys.MainActivity;
import com.elmevik.ws.activitys.WeatherActivity;
import com.elmevik.ws.myapp.R;
import com.elmevik.ws.widget.MyBottomLine;

import app.adapter.DataListAdapter;
import app.dialog.Dialog2;
import app.dialog.DialogClickListener;
import app.base.BaseFragment;
import app.base.JsonCallback;
import app.base.ViewHolder;
import app.common.Logger;
import app.util.TextHelper;
import app.dialog.BaseDialog;
import app.dialog.NoticeDialog;
import app.image.ImageLoader;
import app.image.ImageRequest;
import app.imageoptions.IconOptions;
import app.model.ApiResult;
import app.model.BannerItem;
import app.model.BuyCardInfo;
import app.model.Bulletin;
import app.model.CallLog;
import app.model.Country2;
import app.model.CountryListConfig;
import app.model.FreePackageInfo;
import app.model.MenuItem2;
import app.model.UserAccount;
import app.model.UserInfo;
import app.page.EbSipHomeFragment;
import app.ui2.BooleanFlags;
import app.util.AppSettings;
import app.util.ImageUtils;
import app.util.NoticeUtils;
import app.util.PayRequests;
import app.voip.VoipManager;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.HttpManager;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * The layout and every ViewInject field come from xUtils injection; initViews dereferences these
 * fields to attach listeners and schedule the first load, so they must be bound by then.
 */
@ContentView(R.layout.fragment_home)
@TargetApi(Build.VERSION_CODES.M)
public class HomeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Views of the buy-card banner, filled from the card info response in load.
     */
    @ViewInject(R.id.iv_card_logo)
    public ImageView cardLogo;
    @ViewInject(R.id.tv_title)
    public TextView cardTitle;
    @ViewInject(R.id.tv_dst)
    public TextView cardDst;
    @ViewInject(R.id.tv_buy_count)
    public TextView cardBuyCount;

    /**
     * Banner entries from the last successful network or cached response; the banner click
     * listener, openBannerAt and message 1 in handleLoadingMessage all index into it, so banner
     * positions match the order of this list.
     */
    public List<BannerItem> advList;

    /**
     * Set only inside a successful network response; once true, load skips that request and
     * refreshFromCache stops reading the matching cache entry.
     */
    public boolean adLoaded = false;
    public boolean countryLoaded = false;
    public boolean menuLoaded = false;
    /**
     * Checked by load before the opened-count request.
     */
    public boolean countryShowLoaded = false;

    @ViewInject(R.id.banner)
    public BannerLayout bannerLayout;

    @ViewInject(R.id.hot_list)
    public LinearLayout hotListLayout;

    @ViewInject(R.id.view_group_layout)
    public GridViewPager gridPager;

    @ViewInject(R.id.view_group_bottom_line)
    public MyBottomLine gridBottomLine;
    @ViewInject(R.id.toolbar_menu)
    public View menuButton;
    @ViewInject(R.id.home_left)
    public View homeLeftButton;
    @ViewInject(R.id.home_btn_more)
    public View moreButton;
    @ViewInject(R.id.tv_tip_num)
    public TextView tipNumView;
    @ViewInject(R.id.tv_opened_count)
    public TextView openedCountView;
    @ViewInject(R.id.home_btn_bottom_more)
    public View bottomMoreButton;
    @ViewInject(R.id.banner_gif)
    public ImageView bannerGifView;
    @ViewInject(R.id.rl_banner_buycard)
    public View buyCardBanner;

    /**
     * Link from the last card info response, opened with a token by the buy-card tap or after
     * login with code 384.
     */
    public String buyCardLink;

    /**
     * The placeholder and failure drawables keep hot-country tiles filled while images load or
     * when they fail.
     */
    public ImageOptions packageImageOptions = new ImageOptions.Builder()
            .setLoadingDrawableId(R.drawable.home_package_blank).setFailureDrawableId(R.drawable.home_package_blank)
            .setPlaceholderScaleType(ImageView.ScaleType.FIT_XY).setImageScaleType(ImageView.ScaleType.FIT_XY).build();
    public ImageOptions bannerImageOptions = new ImageOptions.Builder()
            .setLoadingDrawableId(R.drawable.home_banner_blank).setFailureDrawableId(R.drawable.home_banner_blank)
            .setPlaceholderScaleType(ImageView.ScaleType.FIT_XY).setImageScaleType(ImageView.ScaleType.FIT_XY).build();
    /**
     * ARGB_4444 uses half the memory per pixel of ARGB_8888, which suits the many small menu
     * icons.
     */
    public ImageOptions menuImageOptions = new ImageOptions.Builder()
            .setLoadingDrawableId(R.drawable.default_item_small).setFailureDrawableId(R.drawable.default_item_small)
            .setPlaceholderScaleType(ImageView.ScaleType.FIT_XY).setImageScaleType(ImageView.ScaleType.FIT_XY)
            .setConfig(Bitmap.Config.ARGB_4444).build();
    /**
     * Options for the new-item overlay image; the same drawable covers loading, error and a null
     * source.
     */
    public IconOptions gridIconOptions = new IconOptions().placeholder(R.drawable.new_menu).error(R.drawable.new_menu).fallback(R.drawable.new_menu);
    /**
     * Menu grid adapter; rows are reused through the ViewHolder kept in the view tag, so each bind
     * sets both the icon and the overlay visibility, otherwise a recycled row would keep the
     * previous item's badge.
     */
    public DataListAdapter<MenuItem2> menuAdapter = new DataListAdapter<MenuItem2>() {

        public LayoutInflater inflater;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View hashView;
            if (convertView == null) {
                // The inflater is created on the first inflation and reused for later rows.
                if (inflater == null)
                    inflater = LayoutInflater.from(HomeFragment.this.getContext());
                hashView = inflater.inflate(R.layout.item_home_menu, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) hashView.findViewById(R.id.iv_icon);
                holder.name = (TextView) hashView.findViewById(R.id.tv_name);
                holder.gifView = (ImageView) hashView.findViewById(R.id.menu_gif);
                hashView.setTag(holder);
            } else {
                hashView = convertView;
                holder = (ViewHolder) hashView.getTag();
            }
            // A null item leaves a reused row showing whatever it last displayed.
            final MenuItem2 item = getItem(position);
            if (item != null) {
                x.image().bind(holder.icon, item.getMenuIcon(), menuImageOptions);
                holder.name.setText(item.getMenuName());
                // Items flagged new show the overlay loaded from their own badge image; others
                // hide it.
                if (item.isNewFlag()) {
                    holder.gifView.setVisibility(View.VISIBLE);
                    ImageRequest request = ImageLoader.with(HomeFragment.this);
                    request.applyOptions(gridIconOptions);
                    request.load(item.getNewFlagImg()).into(holder.gifView);
                } else {
                    holder.gifView.setVisibility(View.GONE);
                }
            }
            return hashView;
        }
    };


    /**
     * Shows cached data, then sends each request whose section is not yet loaded; a hidden
     * fragment returns before anything happens, including the super call.
     */
    @Override
    public void load(HttpManager http) {
        if (this.isHidden()) return;
        super.load(http);
        // 7 is the banner, menu and country bits together, so all three cached sections and the
        // unread tip appear before any response arrives.
        refreshFromCache(7);

        if (!menuLoaded) {
            // The version parameter falls back to "0" when App.versionCode is empty.
            String cmdString = "https://api.travelnet.example/menu/list?version=" + TextHelper.orDefault(App.versionCode, "0");
            RequestParams params = PayRequests.buildPayParams(cmdString);

            http.post(params, new JsonCallback(HomeFragment.this, cmdString) {
                @Override
                public void onError(Throwable ex, boolean isCallbackError) {
                    super.onError(ex, isCallbackError);
                    // On failure only the menu section (bit 2) is refilled from cache; a socket
                    // timeout also shows a network toast.
                    refreshFromCache(2);
                    if (ex instanceof SocketTimeoutException) {
                        showToast(R.string.title_network_err);
                    }
                }

                @Override
                public void onSuccess(String result) {
                    super.onSuccess(result);
                    ApiResult<MenuItem2> apiResult = gson.fromJson(result, new TypeToken<ApiResult<MenuItem2>>() {
                    }.getType());
                    if (apiResult != null && apiResult.isSuccess()) {
                        menuLoaded = true;
                        // Cached under the URL prefix plus App.language, the key refreshFromCache
                        // reads for bit 2, so cached menus are kept per language.
                        AppSettings.putString("https://api.travelnet.example/menu/list?version=" + App.language, result);
                        List<MenuItem2> list = apiResult.getResults();
                        menuAdapter.setData(list);
                    } else {
                        super.onSuccessFail(apiResult);
                        refreshFromCache(2);
                    }
                }
            });
        }

        if (!countryLoaded) {
            // The hot-country query is sent for the currency id of the current app instance.
            String cmdString = String.format("https://api.travelnet.example/country/query?currencyId=%s&filter=hot", App.requireInstance().getCurrencyId());
            RequestParams params = PayRequests.buildPayParams(cmdString);
            http.post(params, new JsonCallback(HomeFragment.this, cmdString) {
                @Override
                public void onError(Throwable ex, boolean isCallbackError) {
                    super.onError(ex, isCallbackError);
                    refreshFromCache(4);
                }

                @Override
                public void onSuccess(String result) {
                    super.onSuccess(result);
                    ApiResult<Country2> apiResult = gson.fromJson(result, new TypeToken<ApiResult<Country2>>() {
                    }.getType());
                    if (apiResult != null && apiResult.isSuccess()) {
                        countryLoaded = true;
                        // The cache key is the unformatted template plus App.language, the exact
                        // string refreshFromCache reads for bit 4, so one cached list is shared
                        // across currencies.
                        AppSettings.putString("https://api.travelnet.example/country/query?currencyId=%s&filter=hot" + App.language, result);
                        showHotCountries(apiResult.getResults());
                    } else {
                        super.onSuccessFail(apiResult);
                        refreshFromCache(4);
                    }
                }
            });
        }

        if (!adLoaded) {
            String cmdString = "https://api.travelnet.example/adv/index/roll/v2";
            RequestParams params = PayRequests.buildPayParams(cmdString);

            http.post(params, new JsonCallback(HomeFragment.this, cmdString) {
                @Override
                public void onError(Throwable ex, boolean isCallbackError) {
                    super.onError(ex, isCallbackError);
                    refreshFromCache(1);
                }

                @Override
                public void onSuccess(String result) {
                    super.onSuccess(result);
                    ApiResult<BannerItem> apiResult = gson.fromJson(result, new TypeToken<ApiResult<BannerItem>>() {
                    }.getType());
                    if (apiResult != null && apiResult.isSuccess()) {
                        adLoaded = true;
                        AppSettings.putString("https://api.travelnet.example/adv/index/roll/v2" + App.language, result);
                        advList = apiResult.getResults();
                        // Rebuilding the carousel goes through the handler as message 1, where
                        // handleLoadingMessage first checks that the fragment is still attached.
                        if (handler != null) {
                            handler.sendEmptyMessage(1);
                        }
                    } else {
                        super.onSuccessFail(apiResult);
                        refreshFromCache(1);
                    }
                }
            });
        }

        // Account info is only requested when an account exists; its result highlights the message
        // button.
        UserAccount account = App.requireInstance().getAccount();
        if (account != null) {
            String cmdString = "https://api.travelnet.example/account/info/v2.4";
            RequestParams params = PayRequests.buildPayParams(cmdString);
            http.post(params, new JsonCallback(HomeFragment.this, cmdString) {

                @Override
                public void onSuccess(String result) {
                    super.onSuccess(result);
                    ApiResult<UserInfo> apiResult = gson.fromJson(result, new TypeToken<ApiResult<UserInfo>>() {
                    }.getType());
                    if (apiResult != null) {
                        if (apiResult.isSuccess()) {
                            UserInfo userInfo = apiResult.getFirstItem();
                            if (userInfo != null) {
                                // The toolbar menu button is activated while the user has unread
                                // messages.
                                menuButton.setActivated(userInfo.isHasNoReadMessage());
                                AppSettings.putString("https://api.travelnet.example/account/info/v2.4", result);
                            }
                        } else if (apiResult.status != -1) {
                            super.onSuccessFail(apiResult);
                        }
                    } else {
                        super.onSuccessFail(apiResult);
                    }
                }
            });
        }


        // With no member loaded yet, the app fetches the user in the background with no callback.
        if (App.currentMember == null) {
            App.requireInstance().fetchUser(null);
        }
        if (!countryShowLoaded) {
            String cmdString = "https://api.travelnet.example/country/show";
            RequestParams params = PayRequests.buildPayParams(cmdString);
            http.post(params, new JsonCallback(HomeFragment.this, cmdString) {
                @Override
                public void onSuccess(String result) {
                    super.onSuccess(result);
                    ApiResult<CountryListConfig> apiResult = gson.fromJson(result, new TypeToken<ApiResult<CountryListConfig>>() {
                    }.getType());

                    if (apiResult != null && apiResult.isSuccess()) {
                        CountryListConfig showInformation = apiResult.getFirstItem();
                        if (showInformation != null) {
                            int openNumber = showInformation.getOpenedCountryNum();
                            // The opened-country count is inserted into an HTML string resource,
                            // replacing the "..." text set in initViews.
                            openedCountView.setText(Html.fromHtml(getString(R.string.opened_count, String.valueOf(openNumber))));
                        }
                    } else {
                        super.onSuccessFail(apiResult);
                    }
                }
            });
        }

        String cmdString = "https://api.travelnet.example/system/bulletin";
        RequestParams params = PayRequests.buildPayParams(cmdString);
        // The bulletin, free-package and card requests go through x.http() with a null owner
        // instead of the passed manager, and they are sent on every load because no loaded flag
        // guards them.
        x.http().post(params, new JsonCallback(null, cmdString) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                ApiResult<Bulletin> apiResult = gson.fromJson(result, new TypeToken<ApiResult<Bulletin>>() {
                }.getType());
                if (apiResult != null && apiResult.isSuccess() && apiResult.hasData()) {
                    List<Bulletin> bulletinList = apiResult.getResults();
                    if (null == bulletinList) return;
                    int length = bulletinList.size();
                    Bulletin tempBulletin = null;
                    // A single bulletin uses mode 2 (time-gated) when its displayRule is 2, and
                    // otherwise mode 1 (shown once).
                    if (length == 1) {
                        tempBulletin = bulletinList.get(0);
                        if (tempBulletin.getDisplayRule() == 2) {
                            showBulletinDialogs(tempBulletin, 2, null);
                        } else {
                            showBulletinDialogs(tempBulletin, 1, null);
                        }
                    } else {
                        Bulletin notForceBulletin = null;
                        Bulletin forceBulletin = null;
                        // Only the last forced (rule 2) and the last other bulletin survive the
                        // loop; for rules [1, 2, 1, 2] the third becomes notForceBulletin and the
                        // fourth forceBulletin.
                        for (Bulletin tempBulletinLoaction : bulletinList) {
                            if (tempBulletinLoaction.getDisplayRule() == 2) {
                                forceBulletin = tempBulletinLoaction;
                            } else {
                                notForceBulletin = tempBulletinLoaction;
                            }
                        }
                        // If every bulletin was forced, the last one is shown alone in mode 2;
                        // otherwise mode 0 shows the non-forced one and chains the forced one
                        // after it.
                        if (notForceBulletin == null) {
                            showBulletinDialogs(forceBulletin, 2, null);
                        } else {
                            showBulletinDialogs(notForceBulletin, 0, forceBulletin);
                        }
                    }
                }
            }
        });

        if (!BooleanFlags.FALSE) {
            cmdString = "https://api.travelnet.example/free/packages/banner";
            RequestParams freePackageParams = PayRequests.buildPayParams(cmdString);
            x.http().post(freePackageParams, new JsonCallback(null, cmdString) {
                @Override
                public void onSuccess(String result) {
                    super.onSuccess(result);
                    ApiResult<FreePackageInfo> freePackageApiResult = gson.fromJson(result, new TypeToken<ApiResult<FreePackageInfo>>() {
                    }.getType());
                    if (freePackageApiResult != null && freePackageApiResult.isSuccess() && freePackageApiResult.hasData()) {
                        FreePackageInfo info = freePackageApiResult.getFirstItem();
                        // The receive flag is saved on the account first, so hasReceivedPackage
                        // reflects this response on later refreshes.
                        saveReceiveFlag(info.getReceiveFlag());
                        // "y" means the package was already received, so the gif is hidden;
                        // otherwise the banner image is shown, its H5 URL stored and the tap wired
                        // to onClick.
                        if ("y".equals(info.getReceiveFlag())) {
                            bannerGifView.setVisibility(View.GONE);
                        } else {
                            ImageLoader.with(HomeFragment.this).load(info.getFreePackageBannerImgUrl()).into(bannerGifView);
                            bannerGifView.setVisibility(View.VISIBLE);
                            AppSettings.putString("sp_free_package_h5", info.getFreePackageH5Url());
                            bannerGifView.setOnClickListener(HomeFragment.this);

                        }
                    } else {
                        // A failed or empty response hides the free-package gif.
                        bannerGifView.setVisibility(View.GONE);
                    }
                }
            });
        }
        if (!BooleanFlags.FALSE) {
            cmdString = "https://api.travelnet.example/card/buy/info/v2.3";
            RequestParams buyCardParams = PayRequests.buildPayParams(cmdString);
            x.http().post(buyCardParams, new JsonCallback(null, cmdString) {
                @Override
                public void onSuccess(String result) {
                    super.onSuccess(result);
                    ApiResult<BuyCardInfo> buyCardInfoApiResult = gson.fromJson(result, new TypeToken<ApiResult<BuyCardInfo>>() {
                    }.getType());
                    if (buyCardInfoApiResult != null && buyCardInfoApiResult.isSuccess() && buyCardInfoApiResult.hasData()) {
                        BuyCardInfo info = buyCardInfoApiResult.getFirstItem();
                        // When showFlag is false the banner is hidden and the method returns
                        // before any card view is filled.
                        if (!info.getShowFlag()) {
                            buyCardBanner.setVisibility(View.GONE);
                            return;
                        }
                        buyCardBanner.setVisibility(View.VISIBLE);
                        x.image().bind(cardLogo, info.getIcon(), ImageUtils.buildImageOptions(R.drawable.sim_card));
                        cardTitle.setText(info.getTitle());
                        cardDst.setText(info.getDesc());
                        // The buy count is formatted into a string resource.
                        cardBuyCount.setText(getString(R.string.buy_count, info.getBuyCount()));
                        buyCardLink = info.getLink();
                    } else {
                        buyCardBanner.setVisibility(View.GONE);
                    }
                }
            });
        }

    }

    /**
     * Writes the flag onto the current account and persists it with saveOrUpdate; without an
     * account nothing is stored, and a database failure is only printed, leaving the in-memory
     * flag set.
     */
    public void saveReceiveFlag(String receiveFlag) {
        UserAccount acc = App.requireInstance().getAccount();
        if (acc == null) return;
        acc.setReceiveFlag(receiveFlag);
        try {
            DbManager dbManager = x.getDb(AppSettings.daoConfig);
            dbManager.saveOrUpdate(acc);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a notice dialog and fills it with showNotice; showBulletinDialogs calls show() only
     * when the notice rules allow it. A tap turns the bulletin's link into a MenuItem2 so it
     * follows the same routing as a menu tap.
     */
    public final NoticeDialog createBulletinDialog(final Bulletin bulletin) {
        NoticeDialog dialog = new NoticeDialog(getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null == bulletin) {
                    return;
                }
                MenuItem2 menuItem = new MenuItem2(bulletin.isNeedLogin(), bulletin.getLinkType(), bulletin.getLinkAddress());
                handleMenuClick(menuItem);
            }
        });

        dialog.showNotice(bulletin);
        return dialog;
    }

    /**
     * Users who have not received the package open its H5 page; those who have get the invite
     * dialog instead and the gif is hidden.
     */
    public final void onFreePackageClick() {
        if (!hasReceivedPackage()) {
            openWebPageWithTitle(AppSettings.getFreePackageH5Url(), null, -1, false);
        } else {
            showInviteDialog();
            bannerGifView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false when no account exists, so the free-package gif stays eligible for display.
     */
    public boolean hasReceivedPackage() {
        UserAccount acc = App.requireInstance().getAccount();
        if (acc != null) {
            return acc.hasReceivePackage();
        }
        return false;
    }

    /**
     * Resumes an action that waited for login; nothing happens unless the result is RESULT_OK and
     * the account has a valid token.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final UserAccount user = App.requireInstance().getAccount();
        if (resultCode != Activity.RESULT_OK || user == null || !user.validToken()) {
            return;
        }
        // the request code carries the action in bits 6-11 and the item position in bits 0-5
        int type = requestCode & 0xFC0;
        // Example: banner slot 3 is sent as 0x40 | 3 = 67; 67 & 0xFC0 = 64 and 67 & 0x3F = 3, so
        // openBannerAt(3) runs. Only positions 0 to 63 fit in the low bits.
        int i = requestCode & 0x3F;
        switch (type) {
            // 64 is a banner, 128 a menu item, 192 the message list, 256 the call page, 320 the
            // free package and 384 the buy-card link.
            case 64:
                this.openBannerAt(i);
                break;
            case 128:
                this.handleMenuClick(menuAdapter.getItem(i));
                break;
            case 192:
                startDetail(MessageListFragment.class, null);
                break;
            case 256:
                Bundle bundle = new Bundle();
                bundle.putBoolean("en_select", true);
                // Opening the call page clears the unread tip before navigation.
                setTipNumber(0);
                startDetail(EbSipHomeFragment.class, bundle);
                break;
            case 320:
                onFreePackageClick();
                break;
            case 384:
                openWebPageWithTitle(this.buyCardLink, null, -1, true);
                break;
            // Codes whose set bits lie outside bits 0-11, such as 0x2000 | i, mask to a type of 0
            // and are only logged here.
            default:
                Logger.i("unHandle:type" + type);
                break;
        }
    }

    /**
     * The view is disabled while the tap is handled and re-enabled at the end, so a repeated tap
     * cannot reach this handler in between.
     */
    @Override
    public void onClick(View v) {
        v.setEnabled(false);
        Class goal = null;
        Bundle args = null;
        switch (v.getId()) {
            case R.id.home_left:
            case R.id.home_btn_more:
            case R.id.tv_tip_num:
                // The three entry points to the call page share code 256; if no user comes back,
                // navigation waits for the login result.
                if (getUserForAction(256) != null) {
                    setTipNumber(0);
                    goal = EbSipHomeFragment.class;
                }
                break;
            case R.id.home_btn_bottom_more:
                goal = CountryListFragment.class;
                break;
            case R.id.toolbar_menu:
                if (getUserForAction(192) != null) {
                    goal = MessageListFragment.class;
                }
                break;
            // The country id and name come from the tags that showHotCountries puts on each tile.
            case R.id.btn_hot_item:
                goal = PackageDetailFragment3.class;
                String countryId = (String) v.getTag();
                String name = (String) v.getTag(R.id.tv_country_name);
                args = new Bundle();
                args.putString("en_country_id", countryId);
                args.putString("en_country_name", name);
                break;
            case R.id.banner_gif:
                if (getUserForAction(320) != null) {
                    onFreePackageClick();
                }
                break;
            case R.id.rl_banner_buycard:
                if (getUserForAction(384) != null) {
                    openWebPageWithTitle(this.buyCardLink, null, -1, true);
                }
                break;
        }

        if (goal != null) {
            startDetail(goal, args);
        }

        v.setEnabled(true);
    }

    /**
     * Routes banner taps by type: "IN" opens a package or country detail page, "EX" opens the
     * external URL without a token, and "ACT" opens the URL with a token, asking for login first.
     */
    public final void initBannerListener() {
        bannerLayout.setOnBannerItemClickListener(new BannerLayout.OnBannerItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                // Guards against taps on placeholder slots before advList holds that position.
                if (null == advList || advList.size() <= pos) {
                    Logger.i("pos & bannerList Fail");
                    return;
                }
                BannerItem selectBanner = advList.get(pos);
                if (null == selectBanner) {
                    Logger.i("banner is Null");
                    return;
                }
                BannerItem.BannerType type = selectBanner.getType();
                if (null == type) {
                    Logger.i("banner.type is Null");
                    return;
                }
                switch (type.getType()) {
                    case "IN":
                        Bundle args = new Bundle();
                        // A package section passes the package and country ids; a country section
                        // passes country id, name and jump support; any other section opens the
                        // detail page with empty arguments.
                        if (type.isSectionPackage()) {
                            args.putString("en_id", type.getPackageId());
                            args.putString("en_country_id", type.getCountryId());
                        } else if (type.isSectionCountry()) {
                            args.putString("en_country_id", type.getCountryId());
                            args.putBoolean("en_jump", type.isSupportJump());
                            args.putString("en_country_name", type.getCountryName());
                        }
                        startDetail(PackageDetailFragment3.class, args);
                        break;
                    case "EX":
                        openWebPageWithTitle(selectBanner.getExtUrl(), selectBanner.getTitle(), selectBanner.getId(), false);
                        break;
                    case "ACT":
                        UserAccount user = App.requireInstance().getAccount();
                        if (user != null && user.validToken()) {
                            openBannerAt(pos);
                        } else {
                            // The slot is ORed with 0x40 so onActivityResult reopens it after
                            // login; slot 2 gives 66.
                            int reason = pos | 0x40;
                            HomeFragment.this.getUserForAction(reason);
                        }
                        break;
                    default:
                        Logger.e("NoCacheBanner.type:" + type.getType());
                }
            }
        });
    }

    /**
     * Rebuilds the hot-country row; on null or empty input, with no activity or before the layout
     * is bound, it returns without clearing, so the previous tiles stay.
     */
    public final void showHotCountries(List<Country2> countries) {
        FragmentActivity activity = getActivity();
        if (countries == null || activity == null || countries.size() < 1 || hotListLayout == null) return;
        hotListLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(activity);
        int length = countries.size();
        for (int i = 0; i < length; i++) {
            final Country2 tempCountry = countries.get(i);
            // Countries that are not open are skipped, so fewer tiles than entries may appear.
            if (!tempCountry.isOpenStatus()) continue;
            View addView = inflater.inflate(R.layout.home_hot_list_item, null);
            // The untagged slot holds the country id and the tv_country_name key holds the name,
            // both read back in onClick.
            addView.setTag(tempCountry.getId());
            addView.setTag(R.id.tv_country_name, tempCountry.getCountryName());
            addView.setOnClickListener(this);
            ImageView imageView = (ImageView) addView.findViewById(R.id.iv_image);
            x.image().bind(imageView, tempCountry.getImgL(), packageImageOptions);
            hotListLayout.addView(addView);
        }
        this.hotListLayout.postInvalidateOnAnimation();
    }

    /**
     * Wires the menu grid; items needing login without a valid token go through getUserForAction,
     * and all others go straight to handleMenuClick.
     */
    public final void initGridView() {
        gridPager.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item id is used as the adapter index.
                int i = (int) id;
                MenuItem2 tempMenuItem = (MenuItem2) menuAdapter.getItem(i);
                UserAccount user = App.requireInstance().getAccount();
                if (tempMenuItem != null && tempMenuItem.getLink() != null && tempMenuItem.isNeedLogin() && (user == null || !user.validToken())) {
                    int reason = -1;
                    // Codes for user, gsim and dst are 0x6000, 0x4000 and 0x2000 ORed with the
                    // index, the same values handleMenuClick passes to selectTab (24576, 16384,
                    // 8192); other links use 0x80, which onActivityResult maps back to
                    // handleMenuClick.
                    switch (tempMenuItem.getLink().toLowerCase()) {
                        case "user":
                            reason = i | 0x6000;
                            break;
                        case "gsim":
                            reason = i | 0x4000;
                            break;
                        case "dst":
                            reason = i | 0x2000;
                            break;
                        default:
                            reason = i | 0x80;
                    }

                    HomeFragment.this.getUserForAction(reason);
                } else {
                    handleMenuClick(tempMenuItem);
                }
            }
        });
        gridPager.setAdapter(menuAdapter);
        // The bottom indicator follows the grid pager and is raised above it.
        gridBottomLine.bindViewPager(gridPager);
        gridBottomLine.bringToFront();
    }

    /**
     * Opens a URL in WebFragment. The event is reported before the URL is checked, and URLs of
     * three characters or fewer are ignored.
     */
    public final void openWebPageWithTitle(String url, String title, int checkedIndex, boolean needToken) {
        App.reportEvent(getContext(), "menu", url);
        if (url == null || url.length() <= 3) return;
        // needToken rewrites the URL through PayRequests.buildPayUrl.
        if (needToken) url = PayRequests.buildPayUrl(url);
        Bundle bundle = new Bundle();
        // A non-negative index marks the page as selected and passes the banner id as en_number;
        // -1 leaves both out.
        if (checkedIndex >= 0) {
            bundle.putBoolean("en_select", true);
            bundle.putString("en_number", String.valueOf(checkedIndex));
        }

        bundle.putString("en_title", title);
        bundle.putString("en_url", url);

       startDetail(WebFragment.class, bundle);
    }

    public final void openBannerAt(int pos) {
        // Positions outside advList are ignored; the banner opens with a token.
        if (pos < 0 || pos >= advList.size()) return;
        BannerItem selectBanner = advList.get(pos);
        if (selectBanner == null) {
            Logger.i("jumpTo: H5Fragment withToken: selectBanner is null");
            return;
        }
        this.openWebPageWithTitle(selectBanner.getExtUrl(), selectBanner.getTitle(), selectBanner.getId(), true);
    }

    // typeFlag bits: 1 = banner, 2 = menu, 4 = hot countries
    public final void refreshFromCache(int typeFlag) {
        // The gif visibility follows the stored receive flag on every call; while
        // BooleanFlags.FALSE is true it is never made visible here.
        if (hasReceivedPackage()) {
            bannerGifView.setVisibility(View.GONE);
        } else if (!BooleanFlags.FALSE) {
            bannerGifView.setVisibility(View.VISIBLE);
        }
        // Any of the three section bits refreshes the unread call count, so the failure paths
        // passing 1, 2 or 4 also update the tip.
        if ((typeFlag & 7) > 0) {
            setTipNumber(CallLog.getUnReadCount());
        }
        // Each section reads its cache only while its network flag is false, so a cached copy
        // never replaces fresher network data.
        if (!adLoaded && (typeFlag & 1) > 0) {
            String jsonString = AppSettings.getString("https://api.travelnet.example/adv/index/roll/v2" + App.language);
            if (!TextUtils.isEmpty(jsonString)) {
                ApiResult<BannerItem> apiResult = gson.fromJson(jsonString, new TypeToken<ApiResult<BannerItem>>() {
                }.getType());
                if (apiResult != null && apiResult.isSuccess()) {
                    advList = apiResult.getResults();
                    if (handler != null) {
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        }

        if (!menuLoaded && (typeFlag & 2) > 0) {
            String jsonString = AppSettings.getString("https://api.travelnet.example/menu/list?version=" + App.language);
            if (!TextUtils.isEmpty(jsonString)) {
                ApiResult<MenuItem2> apiResult = gson.fromJson(jsonString, new TypeToken<ApiResult<MenuItem2>>() {
                }.getType());
                if (apiResult != null && apiResult.isSuccess()) {
                    List<MenuItem2> list = apiResult.getResults();
                    menuAdapter.setData(list);
                }

            }
        }

        if (!countryLoaded && (typeFlag & 4) > 0) {
            String jsonString = AppSettings.getString("https://api.travelnet.example/country/query?currencyId=%s&filter=hot" + App.language);
            if (!TextUtils.isEmpty(jsonString)) {
                ApiResult<Country2> apiResult = gson.fromJson(jsonString, new TypeToken<ApiResult<Country2>>() {
                }.getType());
                if (apiResult != null && apiResult.isSuccess()) {
                    showHotCountries(apiResult.getResults());
                }
            }
        }
    }

    /**
     * Codes at or above 0x2000 are cut to their low 16 bits, so 0x16003 becomes 0x6003 while
     * 0x6003 stays; smaller codes pass unchanged.
     */
    public final UserAccount getUserForAction(int flags) {
        if (flags >= 0x2000)
            flags = flags & 0xFFFF;
        else flags = flags | 0;
        // Returns the account when the user can proceed and null otherwise; each caller acts only
        // on a non-null result.
        return App.requireInstance().requireLogin(HomeFragment.this, flags);
    }

    @Override
    public void initViews(View ret) {
        super.initViews(ret);
        // Page statistics are disabled for this fragment.
        statisticsEnabled = false;
        bannerLayout.setImageLoader(new BannerLayout.ImageLoader() {
            @Override
            public void displayImage(Context context, String path, ImageView imageView) {
                x.image().bind(imageView, path, bannerImageOptions);
            }
        });
        // Three placeholder banner URLs and three default-constructed countries are passed in so
        // the carousel and hot row have entries before data arrives.
        List<String> list = new ArrayList<>();
        list.add(Build.HOST);
        list.add(Build.HOST);
        list.add(Build.HOST);
        bannerLayout.setViewUrls(list);
        List<Country2> ls = new ArrayList<>();
        ls.add(new Country2());
        ls.add(new Country2());
        ls.add(new Country2());
        showHotCountries(ls);

        this.menuButton.setOnClickListener(this);
        this.homeLeftButton.setOnClickListener(this);
        this.moreButton.setOnClickListener(this);
        this.tipNumView.setOnClickListener(this);
        this.bottomMoreButton.setOnClickListener(this);
        this.buyCardBanner.setOnClickListener(this);
        // The opened count shows "..." until the country show response replaces it.
        this.openedCountView.setText(Html.fromHtml(getString(R.string.opened_count, "...")));
        initBannerListener();
        this.initGridView();
        // The first load runs 200 ms later on the grid pager's message queue, after the listeners
        // and adapter above are set.
        this.gridPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                HomeFragment.this.load(x.http());
            }
        }, 200);
        // With BooleanFlags.FALSE true, both promo banners start hidden.
        if (BooleanFlags.FALSE) {
            bannerGifView.setVisibility(View.GONE);
            buyCardBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Routes a menu item by link type and code; an empty link gives a toast, and an item needing
     * login without a valid token returns silently because the grid click path handles login
     * first.
     */
    public final void handleMenuClick(final MenuItem2 menuItem) {
        if (menuItem == null) return;
        String itemCode = menuItem.getLink();
        String linkType = menuItem.getType();
        if (TextUtils.isEmpty(itemCode)) {
            Toast.makeText(getContext(), "noLink", Toast.LENGTH_SHORT).show();
            return;
        }

        UserAccount user = App.requireInstance().getAccount();
        if (menuItem.isNeedLogin() && (user == null || !user.validToken())) {
            return;
        }

        // Every destination gets the menu name as en_title in extras; the agreement page builds
        // its own bundle instead.
        Bundle extras = new Bundle();
        Class<?> clazz = null;
        extras.putString("en_title", menuItem.getMenuName());
        switch (linkType) {
            case "IN":
                App.reportEvent(getContext(), "menu", itemCode);
                switch (itemCode.toLowerCase()) {
                    case "coupon":
                        clazz = CouponListFragment.class;
                        break;
                    case "recharge":
                        clazz = RechargeFragment.class;
                        break;
                    case "buy":
                        clazz = BuyGuideFragment.class;
                        break;
                    case "dst":
                        // dst, gsim and user switch tabs in MainActivity instead of opening a
                        // page, so clazz stays null.
                        MainActivity activity = (MainActivity) getActivity();
                        activity.selectTab(8192);
                        break;
                    case "msg":
                        clazz = MessageListFragment.class;
                        break;
                    case "set":
                        clazz = SettingActivity.class;
                        break;
                    case "sip":
                        // The call page opens in beta mode only when VoIP is enabled; otherwise a
                        // toast is shown.
                        if (VoipManager.isEnabled()) {
                            extras.putBoolean("en_beta", true);
                            clazz = EbSipHomeFragment.class;
                        } else {
                            showToast(R.string.close);
                        }
                        break;
                    case "auth":
                        clazz = AuthExpandFragment.class;
                        break;
                    case "gsim":
                        activity = (MainActivity) getActivity();
                        activity.selectTab(16384);
                        break;
                    case "user":
                        activity = (MainActivity) getActivity();
                        activity.selectTab(24576);
                        break;
                    case "bindm":
                        clazz = BindMobileActivity2.class;
                        break;
                    case "money":
                        clazz = WalletHomeFragment.class;
                        break;
                    case "contact":
                        clazz = ContactsFragment.class;
                        break;
                    // The agreement page loads a language-specific URL with statistics id 11.
                    case "agreement":
                        Bundle agreementArgs = new Bundle();
                        agreementArgs.putString("en_title", getString(R.string.user_agreement_yyb));
                        agreementArgs.putString("en_url", "https://api.travelnet.example/userAgreement?lang=" + App.language);
                        agreementArgs.putString("en_statistics_id", String.valueOf(11));
                        startDetail(WebFragment.class, agreementArgs);
                        break;
                    case "translate":
                        clazz = TranslateFragment.class;
                        break;
                    case "wallet2":
                        clazz = RechargeWalletFragment.class;
                        break;
                    // Weather starts its own activity with a slide animation instead of going
                    // through startDetail.
                    case "weather":
                        Intent intent = new Intent(getContext(), WeatherActivity.class);
                        intent.putExtras(extras);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out_25);
                        break;
                    case "exchange":
                        clazz = ExchangeFragment.class;
                        break;
                    default:
                        showToast(R.string.close);
                        break;
                }
                break;
            case "EX":
                // External items pass isNeedLogin as needToken, so pages that need login get a
                // token in the URL.
                this.openWebPageWithTitle(itemCode, menuItem.getMenuName(), -1, menuItem.isNeedLogin());
                break;
            default:
                clazz = null;
                showToast(R.string.close);
                break;
        }
        if (clazz != null) {
            startDetail(clazz, extras);
        }
    }

    public final void showInviteDialog() {
        // The invite dialog offers a single action button; a non-negative which opens the invite
        // page from the sp_invite_user_gift setting, falling back to the built-in default URL,
        // with a token.
        Dialog2 dialog2 = new Dialog2(null, getString(R.string.invitefriends_tip), getString(R.string.cancel), null, new String[]{getString(R.string.invite_now)}, getContext(), Dialog2.DialogStyle.Alert, new DialogClickListener() {
            @Override
            public void onClick(Dialog2 dialog, int which) {
                if (which >= 0) {
                    String inviteGiftDeyail = AppSettings.getString("sp_invite_user_gift", "https://api.travelnet.example/static/phonemeal/apply.html");
                    openWebPageWithTitle(inviteGiftDeyail, null, -1, true);
                }
            }
        });
        dialog2.setCancelable(true);
        dialog2.show();
    }

    /**
     * Message 1 rebuilds the carousel from advList once the fragment is still attached and not
     * being removed; message 229 is turned into message 0 and returns without the super call.
     */
    @Override
    public void handleLoadingMessage(Message msg) {
        switch (msg.what) {
            case 1:
                if (advList == null || this.isDetached() || getActivity() == null
                        || this.isRemoving()) {
                    return;
                }
                this.bannerLayout.removeAllViews();
                // Banner URLs are copied in advList order so carousel positions match advList
                // indexes.
                ArrayList<String> imageUrls = new ArrayList<>(advList.size());
                for (int i = 0, length = advList.size(); i < length; i++) {
                    imageUrls.add(advList.get(i).getImgUrl());
                }
                this.bannerLayout.setViewUrls(imageUrls);
                this.bannerLayout.postInvalidateOnAnimation();
                break;
        }
        if (msg.what == 229) {
            if (handler != null) {
                handler.sendEmptyMessage(0);
            }
            return;
        }
        super.handleLoadingMessage(msg);
    }

    /**
     * Shows bulletins by mode: 1 shows once per id through NoticeUtils.addNoticeId, 2 shows when
     * NoticeUtils.isExpired is true and then saves a timestamp, and 0 shows the first in mode 1
     * followed by twoBulletin in mode 2.
     */
    public final void showBulletinDialogs(Bulletin finalBulletin, int flag, Bulletin twoBulletin) {
        if (null == finalBulletin) return;
        BaseDialog mbulletinDialog = createBulletinDialog(finalBulletin);
        switch (flag) {
            case 0:
                if (NoticeUtils.addNoticeId(finalBulletin.getId())) {
                    mbulletinDialog.show();
                    // In mode 0 the forced bulletin waits until the first dialog is dismissed, so
                    // the two never overlap.
                    mbulletinDialog.setDissMissListerner(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (twoBulletin != null) {
                                BaseDialog BulletinDialog = createBulletinDialog(twoBulletin);
                                if (NoticeUtils.isExpired(twoBulletin.getId())) {
                                    BulletinDialog.show();
                                    NoticeUtils.saveTimestamp(twoBulletin.getId());
                                }
                            }
                        }
                    });
                } else {
                    // When the first bulletin was already seen, the forced one is checked
                    // immediately.
                    if (twoBulletin != null) {
                        BaseDialog BulletinDialog = createBulletinDialog(twoBulletin);
                        if (NoticeUtils.isExpired(twoBulletin.getId())) {
                            BulletinDialog.show();
                            NoticeUtils.saveTimestamp(twoBulletin.getId());
                        }
                    }
                }
                break;
            case 1:
                if (NoticeUtils.addNoticeId(finalBulletin.getId())) {
                    mbulletinDialog.show();
                }
                break;
            case 2:
                if (NoticeUtils.isExpired(finalBulletin.getId())) {
                    mbulletinDialog.show();
                    NoticeUtils.saveTimestamp(finalBulletin.getId());
                }
                break;
        }

    }

    /**
     * Zero or a negative count hides the tip; counts up to 98 show as digits and 99 or more shows
     * "99+", e.g. 98 gives "98" and 120 gives "99+".
     */
    public final void setTipNumber(int number) {
        if (number <= 0) {
            tipNumView.setVisibility(View.GONE);
        } else {
            if (number < 99) {
                tipNumView.setText(String.valueOf(number));
            } else {
                tipNumView.setText("99"  + "+");
            }
            tipNumView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Statistics id 120 for this page.
     */
    @Override
    public int getStatsIdRes() {
        return 120;
    }

    @Override
    public int getTitleRes() {
        return R.string.home_tab_home;
    }

    /**
     * Returning true keeps the base loading display suppressed for this page.
     */
    @Override
    public boolean isLoadingSuppressed() {
        return true;
    }

    @Override
    public boolean isActionBarEnabled() {
        return false;
    }

}
