/*
 * Drives the SIM-card home screen. It loads the user's card and its numbers from the server and
 * caches the response. It renders the paired card, its current package, the list of unused
 * numbers, the lease (hire) status and a grid of recommended packages. load stores the card in
 * simCard and then calls refreshSimView, while refreshSimCard rebuilds the same state from the
 * cached response when the request fails. Using a number goes from onClick to checkBindAndChange,
 * which then writes it to the card through BleSimWriter, binds it on the server through
 * bindOrChangeSim, or first picks a card through loadCardList and showCardChooser. Deferred steps
 * pass through handler messages in handleLoadingMessage, and the fields selectedNumber,
 * pendingSimId, awaitingBind and pendingNumberId carry the chosen number and card across those
 * steps and across the reload that follows a successful bind.
 */
package app.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.activitys.DetailActivity;
import com.elmevik.ws.activitys.MainActivity;
import com.elmevik.ws.myapp.R;
import com.elmevik.ws.widget.UnderLineEditText;

import app.account.BleSimWriter;
import app.adapter.DataListAdapter;
import app.dialog.Dialog2;
import app.dialog.DialogClickListener;
import app.base.JsonCallback;
import app.base.ViewHolder;
import app.common.Logger;
import app.common.NetworkUtils;
import app.config.AppConstants;
import app.dialog.BindOptionsDialog;
import app.dialog.RestartTipDialog;
import app.dialog.SimCardDialog;
import app.dialog.MessageDialog;
import app.model.ApiResult;
import app.model.HireCard;
import app.model.LeaseStatus;
import app.model.PackageInfo2;
import app.model.SimCard;
import app.model.SimRecord;
import app.model.UserAccount;
import app.util.AppSettings;
import app.util.NoticeUtils;
import app.util.NumberSyncManager;
import app.util.PayRequests;
import app.util.SoftKeyBoardListener;
import app.widget.GridSpacingItemDecoration;
import ui.guide.GuideOverlayView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.xutils.HttpManager;
import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_new_numbermanager)
public class NumberManagerFragment extends HireFragment implements View.OnClickListener {
    /**
     * AppSettings key whose presence means the guide overlay has already been shown; showTutorial
     * stores the key itself as the value and only checks that the stored value is non-null.
     */
    public static final String FIRST_RUN_KEY = NumberManagerFragment.class.getCanonicalName()+"_first_run";
    /**
     * Card taken from the first item of the server or cached response by load or refreshSimCard;
     * it is null when logged out or before anything loaded, and most methods return early or skip
     * work on null.
     */
    public SimCard simCard;
    /**
     * Number the user chose to use; set from a list row in onClick, or re-pointed by id in
     * showWriteConfirm after a bind, and read by the write, bind and restart-tip paths.
     */
    public SimRecord selectedNumber = null;
    @ViewInject(R.id.ll_hire_model)
    public View hireModelView;
    @ViewInject(R.id.tip_hire_day)
    public TextView tipHireDay;
    @ViewInject(R.id.btn_fire_renew)
    public View btnFireRenew;
    @ViewInject(R.id.btn_fire_pay)
    public View btnFirePay;

    /**
     * Format strings read once in initViews; refreshHireStatus and showHireExpired fill them with
     * a date and/or a day count, so they must be set before either runs.
     */
    public String notBeginFormat, trafficingDayFormat, remainDaysFormat, overDaysFormat;

    @ViewInject(R.id.appbar_layout)
    public AppBarLayout appBarLayout;
    @ViewInject(R.id.tv_sim_id)
    public TextView simIdText;
    @ViewInject(R.id.btn_simid_eye)
    public View btnSimIdEye;
    @ViewInject(android.R.id.empty)
    public View emptyView;
    @ViewInject(R.id.view_logout)
    public View logoutView;
    @ViewInject(R.id.view_tip_use_sim)
    public View useSimTipView;
    @ViewInject(android.R.id.list)
    public ListView numberListView;

    @ViewInject(R.id.tip_add_sim)
    public View addSimTipView;
    @ViewInject(R.id.view_apn)
    public View apnLayout;
    @ViewInject(R.id.tip_apn)
    public TextView apnTipText;
    @ViewInject(R.id.btn_apn)
    public TextView apnButton;

    /**
     * Created in initViews with this fragment's handler; it gets the first look at every handled
     * message, and it is destroyed and set to null in onDestroy.
     */
    public BleSimWriter bleController;
    public MessageDialog actionSheet;//pop menu
    /**
     * Drop-down opened by the menu buttons; every pass through onClick dismisses it first, and
     * showNumberActions also closes it before opening its own sheet.
     */
    public PopupWindow functionPopup;

    @ViewInject(R.id.toolbar_menu)
    public TextView toolbarMenuText;

    @ViewInject(R.id.rl_flow_package)
    public RelativeLayout flowPackageLayout;
    //推荐内容
    @ViewInject(R.id.tv_buy_package)
    public View buyPackageView;
    @ViewInject(R.id.tv_load_all)
    public View loadAllView;
    //与sim卡绑定的信息
    @ViewInject(R.id.rl_currentPackage)
    public View currentPackageLayout;//选择框
    @ViewInject(R.id.civ_pakcage_logo)
    public ImageView packageLogoView;
    @ViewInject(R.id.tv_head_king)
    public View kingBadgeView;

    @ViewInject(R.id.tv_package_country)
    public TextView packageCountryText;
    @ViewInject(R.id.tv_package_name)
    public TextView packageNameText;
    @ViewInject(R.id.tv_package_time)
    public TextView packageTimeText;
    @ViewInject(R.id.tv_has_invalid)
    public TextView packageValidText;
    @ViewInject(R.id.tv_to_buy)
    public View toBuyView;


    @ViewInject(R.id.number_empty)
    public View numberEmptyView;



    @ViewInject(R.id.under_ET)
    public UnderLineEditText aliasEditText;
    @ViewInject(R.id.tv_sim_alias)
    public TextView simAliasText;
    @ViewInject(R.id.btn_bind_sim)
    public View bindSimButton;
    @ViewInject(R.id.ll_card)
    public LinearLayout cardLayout;

    @ViewInject(R.id.tv_exchange_package)
    public TextView exchangePackageText;

    @ViewInject(R.id.recyclerview)
    public RecyclerView recommendRecycler;

    public RecommendAdapter recommendAdapter;

    /**
     * Shows the one-time guide overlay for the card and the given view.
     */
    public final void showTutorial(final View target) {
        // Without a card there is nothing to highlight, and the first-run flag stays unset so the
        // guide can still appear on a later call.
        if (simCard == null) {
            return;
        }
        String flag = AppSettings.getString(FIRST_RUN_KEY);
        if (flag != null) {//已显示过
            return ;
        }
        // A paired card (non-empty MAC address) highlights the card header first as type 3; if it
        // has unused numbers, the Next tap moves the highlight to the given row button as type 1
        // at 85 by 52. An unpaired card with unused numbers goes straight to that second step.
        final GuideOverlayView guide = new GuideOverlayView(getActivity());
        if (!TextUtils.isEmpty(simCard.getMacAddress())) {
            guide.setType(3).setHighView(cardLayout);
            if (simCard.hasUnUsedNumbers()) {
                guide.setNextClickCallBack(new GuideOverlayView.NextClickListener() {
                    @Override
                    public void onNextClick() {
                        guide.setHighView(target).setHighlightSize(85, 52).setType(1).invalidate();
                    }
                });
            }
        } else if (simCard.hasUnUsedNumbers()) {
            guide.setType(1).setHighlightSize(85, 52).setHighView(target);
        }

        // The flag is written before show, so the repeated calls from bindNumberView for every
        // list row return at the check above. An unpaired card without unused numbers still sets
        // the flag and shows the overlay with no target set.
        AppSettings.putString(FIRST_RUN_KEY, FIRST_RUN_KEY);
        guide.show();
    }

    /**
     * Shows a lease warning that NoticeUtils does not throttle, because no notice key is passed.
     * Status -1 means the lease has not started and shows its start date and remaining days with
     * no action button. Status 3 shows the server message with a pay button, which like every
     * button in showHireDialog opens renewal. Other statuses show nothing.
     */
    public final void showHireExpired(final LeaseStatus simStatus) {
        int status = simStatus.getExpireStatus();
        switch (status)
        {
            case -1:
            {
                String date = App.dateFormat.format(simStatus.getExpireDateBegin());
                String msg = String.format(notBeginFormat, date, simStatus.getHireRemainingDays());
                showHireDialog(null, msg, null);
            }
            break;
            case 3:
            {
                showHireDialog(null, simStatus.getExpireMsg(), getString(R.string.btn_hire_pay));
            }
                break;
        }
    }

    /**
     * A row tap builds the action-sheet labels: the phone line only when the number has a phone,
     * then view-package and delete; showNumberActions tells the choices apart by comparing these
     * exact label strings.
     */
    public AdapterView.OnItemClickListener numberItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final SimRecord item = (SimRecord) numberAdapter.getItem(position);
            ArrayList<String> tmpList = new ArrayList<>();
            if (!TextUtils.isEmpty(item.getPhone())) {
                tmpList.add(getString(R.string.user_phone) + ":" + item.getPhone());
            }
            tmpList.add(getString(R.string.btn_sim_view));
            tmpList.add(getString(R.string.title_delete_number));
            tmpList.trimToSize();
            final String[] actions = tmpList.toArray(new String[tmpList.size()]);
            showNumberActions(actions, item);
        }
    };

    /**
     * Full timestamp format built in initViews with the configuration locale; used for order
     * times, while the start and end dates in rows use App.dateFormat.
     */
    public SimpleDateFormat dateFormat;

    /**
     * Rows for the card's unused numbers. Each row's Use button carries its position as tag, which
     * onClick turns back into a number through simCard.getUnUsedNumberAtPos, so the adapter data
     * must be simCard.getNotUsedNumbers in the same order.
     */
    public DataListAdapter<SimRecord> numberAdapter = new DataListAdapter<SimRecord>() {
        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            ViewHolder holder;
            // On first use the row's child views are found once and kept in a holder on the view's
            // tag, so recycled rows skip the lookups; the click listener is set only here because
            // it does not depend on the position.
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_number, null);
                holder.imageView = view.findViewById(R.id.iv_image);
                holder.countryText = view.findViewById(R.id.tv_country);
                holder.numberText = view.findViewById(R.id.tv_number);
                holder.timeText = view.findViewById(R.id.tv_time);
                holder.detailText = view.findViewById(R.id.tv_detail);
                holder.changeNumberText = view.findViewById(R.id.tv_change_number);
                holder.packageNameText = view.findViewById(R.id.tv_package_name);
                holder.changeNumberText.setOnClickListener(NumberManagerFragment.this);
                holder.crownView = view.findViewById(R.id.tv_head_king);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            SimRecord record = (SimRecord) getItem(pos);
            bindNumberView(holder, record);
            // The position is set again on every bind because recycled rows move between
            // positions.
            holder.changeNumberText.setTag(pos);
            return view;
        }
    };

    /**
     * Fills one number row. The crown depends on the card being a king card, not on the number. It
     * also passes the row's Use button to showTutorial, which does nothing after its first
     * successful call.
     */
    public final void bindNumberView(final ViewHolder holder, SimRecord record) {
        holder.packageNameText.setVisibility(View.VISIBLE);
        holder.changeNumberText.setText(R.string.btn_use);
        holder.changeNumberText.setEnabled(true);
        holder.packageNameText.setVisibility(View.VISIBLE);
        holder.packageNameText.setText(record.getPackageName());

        if (simCard != null && simCard.isKing()) {
            holder.crownView.setVisibility(View.VISIBLE);
        } else {
            holder.crownView.setVisibility(View.GONE);
        }

        holder.countryText.setText(record.getCountry());
        holder.numberText.setText(record.getPhone());
        showTutorial(holder.changeNumberText);

        // The package flag picks the validity text: -1 shows the short form with the valid-day
        // count, 1 a fixed long-validity text, 0 the start and end dates, and any other value the
        // literal Error.
        byte type = record.getPackageFlag();
        switch (type) {
            case -1: {
                holder.timeText.setText(getString(R.string.number_active_short, record.getValidDays()));
            }
            break;
            case 1: {
                holder.timeText.setText(R.string.number_active_long);
            }
            break;
            case 0: {
                String msg = getString(R.string.number_active_duration,
                        App.dateFormat.format(record.getStartTime()),
                        App.dateFormat.format(record.getEndTime()));
                holder.timeText.setText(msg);
            }
            break;
            default:{
                holder.timeText.setText("Error");
            }
            break;
        }
        holder.detailText.setText(getString(R.string.buy_time, dateFormat.format(record.getOrderTime())));
        x.image().bind(holder.imageView, record.countryImg, listHeadOptions);
    }

    /**
     * Shows the card id in groups and hides the middle groups unless the card's show flag is set;
     * the eye button's activated state follows the same flag. An empty id hides the eye button and
     * clears the text.
     */
    public final void updateSimIdDisplay() {
        if (simCard == null) {
            return;
        }

        String simId = simCard.getSimId();
        boolean showSimId = simCard.isShowSimId();
        btnSimIdEye.setActivated(showSimId);
        if (TextUtils.isEmpty(simId)) {
            btnSimIdEye.setVisibility(View.GONE);
            simIdText.setText("");
        } else {
            btnSimIdEye.setVisibility(View.VISIBLE);
            StringBuffer buffer = new StringBuffer(30);
            buffer.append(simId);
            // Tabs are inserted from the highest offset down so the lower offsets stay valid; the
            // id must be at least 15 characters long. A 20-character id ABCDEFGHIJKLMNOPQRST
            // becomes ABCDE\tFGHIJ\tKLMNO\tPQRST.
            buffer.insert(15, "\t");
            buffer.insert(10, "\t");
            buffer.insert(5, "\t");
            if (!showSimId) {
                // Offsets 6 to 16 cover the second group, its tab and the third group, so the
                // example becomes ABCDE\t ***** \t ***** \tPQRST; the first group and everything
                // after the third group stay visible.
                buffer.replace(6, 17, " ***** \t ***** ");
            }
            simIdText.setText(buffer.toString());
        }
    }

    /**
     * Rebuilds the card section from the login state and simCard. When logged out, everything
     * card-related is cleared and the login prompt shows. When logged in with no card, only the
     * login prompt is hidden and the rest stays as it was. An unpaired card (empty MAC) shows the
     * add-card prompt and the unused numbers but no header or current package. A paired card fills
     * the header, alias, id, current package, list and lease box.
     */
    public final void refreshSimView() {
        UserAccount account = App.requireInstance().getAccount();
        if (account == null || !account.validToken()) {
            numberAdapter.setData(null);
            showCurrentPackage(null);
            cardLayout.setVisibility(View.GONE);
            numberEmptyView.setVisibility(View.GONE);

            logoutView.setVisibility(View.VISIBLE);
            useSimTipView.setVisibility(View.GONE);
            exchangePackageText.setVisibility(View.GONE);
            return;
        }

        logoutView.setVisibility(View.GONE);

        if (simCard == null) {
            Logger.warn("PairSim is null");
            return;
        }

        String macAddress = simCard.getMacAddress();

        useSimTipView.setVisibility(View.VISIBLE);
        exchangePackageText.setVisibility(View.VISIBLE);
        String name, displayName;
        if (TextUtils.isEmpty(macAddress)) {
            showCurrentPackage(null);
            cardLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            numberAdapter.setData(simCard.getNotUsedNumbers());
        } else {
            emptyView.setVisibility(View.GONE);
            cardLayout.setVisibility(View.VISIBLE);
            name = simCard.getName();
            if (TextUtils.isEmpty(name)) {
                name = getString(R.string.default_card_name);
            }
            // Lease cards get the hire-type label in front of the name; an empty name falls back
            // to the default card name first.
            if (simCard.isHireModel()) {
                displayName = getString(R.string.hire_card_type) + name;
            } else {
                displayName = name;
            }
            simAliasText.setText(displayName);
            aliasEditText.setText(simCard.getAlias());
            numberAdapter.setData(simCard.getNotUsedNumbers());
            updateSimIdDisplay();
            showCurrentPackage(simCard.getCurrentNumber());
            // With no unused numbers the list is hidden and the guide targets the card header
            // instead of a row button.
            if (simCard.hasUnUsedNumbers()) {
                numberListView.setVisibility(View.VISIBLE);
            } else {
                showTutorial(cardLayout);
                numberListView.setVisibility(View.GONE);
            }
            refreshHireStatus();
        }
    }

    /**
     * Updates the lease box of a paired lease card from the LeaseStatus cached in giftCards under
     * the card id; if there is no status, or it is not a lease, the box is hidden. Each known
     * status picks a notice-key prefix, a message and a button for showHireDialog, which throttles
     * repeats per card.
     */
    public final void refreshHireStatus() {
        if (simCard == null
                || !simCard.isHireModel()
                || TextUtils.isEmpty(simCard.getMacAddress())) {
            return;
        }
        LeaseStatus gcard = giftCards.get(simCard.getSimId());
        if (gcard == null || !gcard.isHireModel()) {
            hireModelView.setVisibility(View.GONE);
            return;
        }
        hireModelView.setVisibility(View.VISIBLE);
        int status = gcard.getExpireStatus();
        int remainDays = gcard.getHireRemainingDays();
        String date;
        String msg = null;
        String noticeKey = null;
        String button = null;
        // Status -1 is not started and has no button. Statuses 1 and 2 use the server message with
        // a renew button. Status 3 also marks the lease unusable and offers pay. Statuses 2 and 3
        // share the E_Timeout_ prefix, so for the same card they share one throttle timestamp. Any
        // other status shows no dialog.
        switch (status) {
            case -1:
                noticeKey = "E_Not_Begin_";
                date = App.dateFormat.format(gcard.getExpireDateBegin());
                msg = String.format(notBeginFormat, date, remainDays);
                break;
            case 1:
                noticeKey = "E_Immediately_";
                msg = gcard.getExpireMsg();
                button = getString(R.string.renewal);
                break;
            case 3:
                updateHireState(false, gcard.getSimId());
                noticeKey = "E_Timeout_";
                msg = gcard.getExpireMsg();
                button = getString(R.string.btn_hire_pay);
                break;
            case 2:
                noticeKey = "E_Timeout_";
                msg = gcard.getExpireMsg();
                button = getString(R.string.renewal);
                break;
        }
        if (noticeKey != null) {
            showHireDialog(noticeKey, msg, button);
        }

        if (status == 3) {
            btnFirePay.setVisibility(View.VISIBLE);
        } else {
            btnFirePay.setVisibility(View.GONE);
        }
        // Zero or more remaining days shows the not-begun day text for status -1 and the
        // remaining-days text otherwise. A negative count is shown as positive with the overdue
        // text, so -3 shows 3.
        if (remainDays >= 0)
        {
            if (status == -1) {
                tipHireDay.setText(String.format(trafficingDayFormat, remainDays));
            } else {
                tipHireDay.setText(String.format(remainDaysFormat, remainDays));
            }
        } else {
            tipHireDay.setText(String.format(overDaysFormat, 0 - remainDays));
        }
    }

    /**
     * Marks whether the card's lease still allows use: the current card's lease view is enabled
     * only while it does.
     */
    public void updateHireState(boolean usable, String simId) {
        // Only the displayed card's lease box changes; calls for any other card id are ignored.
        if (simCard != null && TextUtils.equals(simCard.getSimId(), simId)) {
            hireModelView.setEnabled(usable);
        }
    }

    /**
     * Posts the recommend request on every call, even when logged out or hidden. The card request
     * only runs when an account exists and the fragment is visible; otherwise the card is cleared
     * or the load time is reset so a later call retries.
     */
    @Override
    public void load(HttpManager loader) {
        loader.post(PayRequests.buildPayParams("https://api.simcard.example/packages/recommend"),
                new JsonCallback(null, "https://api.simcard.example/packages/recommend") {
                    @Override
                    public void onSuccess(String body) {
                        super.onSuccess(body);
                        ApiResult<PackageInfo2> ret = gson.fromJson(body, new TypeToken<ApiResult<PackageInfo2>>() {
                        }.getType());
                        // A failed or unparsable recommend response leaves the grid as it was.
                        if (ret != null && ret.isSuccess()) {
                            recommendAdapter.setData(ret.getResults());
                        }
                    }
                });
        if (App.requireInstance().getAccount() == null) {
            clearSimCard();
            return;
        }

        if (isHidden()) {
            super.resetLoadTime();
            return;
        }

        super.load(loader);
        String url = "https://api.simcard.example/number/use/page?returnData=0";
        loader.post(PayRequests.buildPayParams(url), new JsonCallback(this, url) {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                // After a failed request the card is restored from the cached response, unless the
                // fragment is no longer attached to a context.
                if (getContext() == null) return;
                refreshSimCard();
            }

            @Override
            public void onSuccess(String body) {
                ApiResult<SimCard> ret = gson.fromJson(body, new TypeToken<ApiResult<SimCard>>() {
                }.getType());
                // A status of -1 on the card response logs the user out and clears the cached
                // card. Every failure then goes to the base failure handling, and refreshSimView
                // runs after both branches.
                if (ret == null || !ret.isSuccess() || ret.isEmpty()) {
                    if (ret != null && ret.status == -1) {
                        //token error: log out
                        App.requireInstance().persistAccount(null);
                        clearSimCard();
                    }
                    super.onSuccessFail(ret);
                } else {
                    super.onSuccess(body);
                    // Only the first card in the response is used. A lease card has its status
                    // fetched by id, and the raw body is cached under the request URL for
                    // refreshSimCard. If a bind just succeeded (awaitingBind with pendingNumberId
                    // set), the write confirmation is shown using the new data.
                    simCard = ret.getFirstItem();
                    if (simCard != null) {
                        if (simCard.isHireModel()) {
                            checkGiftCard(simCard.getSimId());
                        }
                        AppSettings.saveString(url, body);
                        NumberSyncManager.processSimInfo(simCard);
                        if (awaitingBind && pendingNumberId != null) {
                            showWriteConfirm();
                        }
                    }
                }
                refreshSimView();
            }
        });
    }


    /**
     * Restores simCard from the cached card response. Nothing happens when the cache is empty, as
     * it is after clearSimCard, or when it does not parse as a success.
     */
    public final void refreshSimCard() {
        String url = "https://api.simcard.example/number/use/page?returnData=0";
        String cache = AppSettings.getStringSafe(url);
        if (TextUtils.isEmpty(cache)) {
            return;
        }
        ApiResult<SimCard> ret = gson.fromJson(cache, new TypeToken<ApiResult<SimCard>>() {
        }.getType());
        if (ret == null || !ret.isSuccess()) {
            return;
        }
        simCard = ret.getFirstItem();
        refreshSimView();
    }


    /**
     * Opens package details by package and country id. Without a loaded member it starts a user
     * fetch and pauses 200 ms before continuing, without waiting for that fetch to finish.
     */
    public final void openPackageDetail(PackageInfo2 pkg) {
        if (pkg == null) {
            return;
        }

        if (App.currentMember == null) {
            App.requireInstance().fetchUser(null);
            SystemClock.sleep(200);
        }
        Bundle args = new Bundle();
        args.putString("en_id", pkg.getPackageId());
        args.putString("en_country_id", pkg.getCountryId());
        startDetail(PackageDetailFragment.class, args);
    }

    @Override
    public int getStatsIdRes() {
        return 128;
    }

    /**
     * Wires the views, formats and recommend grid. The formats, dateFormat and bleController set
     * here are needed later by row binding, lease display and message handling.
     */
    @Override
    public void initViews(final View root) {
        super.initViews(root);
        statisticsEnabled = false;

        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", getResources().getConfiguration().locale);
        bleController = new BleSimWriter(this, handler);

        numberListView.setAdapter(numberAdapter);
        btnSimIdEye.setOnClickListener(this);
        toBuyView.setOnClickListener(this);
        addSimTipView.setOnClickListener(this);
        bindSimButton.setOnClickListener(this);
        root.findViewById(R.id.btn_func).setOnClickListener(this);
        // The no-bind menu button, and in onClick the hire-home entry, only work when App.safeMode
        // is set; otherwise they are hidden.
        if (App.safeMode) {
            root.findViewById(R.id.btn_func_nobind).setOnClickListener(this);
        } else {
            root.findViewById(R.id.btn_func_nobind).setVisibility(View.GONE);
        }

        numberListView.setOnItemClickListener(numberItemClickListener);
        // The list shows numberEmptyView while its adapter is empty; showCurrentPackage attaches
        // it again when there is no current package.
        numberListView.setEmptyView(numberEmptyView);
        emptyView.setOnClickListener(this);

        //bind the event
        apnButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        apnButton.setOnClickListener(this);
        exchangePackageText.setOnClickListener(this);

        root.findViewById(R.id.view_login_d).setOnClickListener(this);
        //menu
        toolbarMenuText.setText(R.string.btn_menu_faq);
        toolbarMenuText.setOnClickListener(this);
        //shadow

        flowPackageLayout.setBackgroundResource(R.drawable.shape_corner7_white_bg);
        flowPackageLayout.setElevation(DensityUtil.dip2px(8));
        buyPackageView.setOnClickListener(this);
        loadAllView.setOnClickListener(this);
        //recommend list
        recommendAdapter = new RecommendAdapter();
        // Recommended packages are laid out in a vertical two-column grid with the spacing
        // decoration set up for two columns.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2); // 2列
        gridLayoutManager.setOrientation(OrientationHelper.VERTICAL);
        int itemDecorationWidth = 5;
        recommendRecycler.addItemDecoration(new GridSpacingItemDecoration(2, itemDecorationWidth, false));
        recommendRecycler.setLayoutManager(gridLayoutManager);
        recommendRecycler.setAdapter(recommendAdapter);

        cardLayout.setOnClickListener(this);//cardlist
        initAliasInput();

        notBeginFormat = getString(R.string.tip_hire_not_begin);
        trafficingDayFormat= getString(R.string.tip_hire_trafficing_day);
        remainDaysFormat = getString(R.string.hire_remain_days);
        overDaysFormat = getString(R.string.hire_remain_over_days);

        btnFireRenew.setOnClickListener(this);
        btnFirePay.setOnClickListener(this);

        // When App.stateFlag is negative, the app bar collapses with animation 2000 ms after the
        // views are set up.
        if (appBarLayout != null && App.stateFlag < 0) {
            //collapse the app bar
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    appBarLayout.setExpanded(false, true);
                }
            }, 2000);
        }
    }

    @Override
    public boolean isActionBarEnabled() { return false; }

    @Override
    public int getTitleRes() {
        return R.string.home_tab_sim;
    }

    @Override
    public boolean onBackPressed() {
        // While BleSimWriter shows its wave view, Back is consumed and does nothing else.
        if (bleController.isWaveShowing()) {
            return true;
        }
        return super.onBackPressed();
    }

    //show the bind options: buy a device or scan to bind
    public BindOptionsDialog bindOptionsDialog;
    /**
     * Offers buying a card on a web page or scanning to bind. The scan path opens BindSimFragment
     * for a result with request code 16389, the same code the change-card and new-card paths use.
     */
    public final void showBindOptions() {
        bindOptionsDialog = new BindOptionsDialog(getActivity(), new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                switch (v.getId())
                {
                    case R.id.tv_bind_buy:
                    {
                        bindOptionsDialog.dismiss();
                        Bundle b = new Bundle();
                        b.putString("en_url", "https://api.simcard.example/static/shop/buycard.html");
                        startDetail(WebFragment.class, b);
                    }
                        break;
                    case R.id.tv_bind_scan:
                    {
                        bindOptionsDialog.dismiss();
                        startDetailForResult(BindSimFragment.class, 16389, null);
                    }
                        break;
                }
            }
        });
        bindOptionsDialog.show();
    }

    /**
     * Opens renewal for the current card, so simCard must be set.
     */
    public final void openRenew() {
        Bundle b = new Bundle();
        b.putString("en_simid", simCard.getSimId());
        startDetail(RenewalFragment.class, b);
    }

    /**
     * While the field has focus, its cursor and underline show. Hiding the keyboard ends editing
     * and sends a non-empty trimmed alias to the server, and an empty entry reverts to the stored
     * alias. Showing the keyboard focuses the field.
     */
    public final void initAliasInput() {
        aliasEditText.setCursorVisible(false);
        aliasEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                aliasEditText.setCursorVisible(hasFocus);
                aliasEditText.setVisibleUnderLine(hasFocus);
            }
        });

        SoftKeyBoardListener.setListener(getActivity(), new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void onKeyboardHidden(int height) {
                aliasEditText.clearFocus();
                String alias = aliasEditText.getText().toString().trim();
                if (simCard == null) {
                    return;
                }
                if (!TextUtils.isEmpty(alias)) {
                    aliasEditText.setText(alias);
                    setSimAlias(alias, simCard.getSimId());
                } else {
                    aliasEditText.setText(simCard.getAlias());
                }
            }

            @Override
            public void onKeyboardShown(int height) {
                aliasEditText.requestFocus();
            }
        });
    }

    //card account popupWindow
    public SimCardDialog cardSelectDialog;
    //游离卡账户邦集，用来显示，选择更换(可选项目)
    public List<HireCard> boundCards;
    /**
     * Lists the user's cards from loadCardList so the selected number can be bound to one of them
     * or to a new card. Does nothing before the list has loaded or when the fragment is detached.
     */
    public final void showCardChooser() {
        if (boundCards == null || getContext() == null) {
            return;
        }
        cardSelectDialog = new SimCardDialog(getActivity(), new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                cardSelectDialog.dismiss();
                switch (v.getId())
                {
                    // Binding to a new card opens the bind screen with flag 0 and the number id.
                    // It records the number so that the reload after a successful bind shows the
                    // write confirmation; onActivityResult clears both flags if that screen does
                    // not return OK.
                    case R.id.tv_use_new:
                    {
                        Bundle b = new Bundle();
                        b.putInt("flag_replace_sim", 0);//bind
                        b.putString("flag_add_sim_bind_number", selectedNumber.getId());
                        startDetailForResult(BindSimFragment.class, 16389, b);
                        awaitingBind = true;
                        pendingNumberId = selectedNumber.getId();
                    }
                        break;
                    case R.id.view_ok:
                    {
                        // Because of the break, only the first selected card is handled. A lease
                        // card first has its status checked through checkGiftCard and continues in
                        // message 192 through pendingSimId; any other card goes straight to
                        // message 9 with its card number.
                        for (HireCard ca:cardSelectDialog.getSelectedCards()) {
                            String cardNum = ca.getCardNum();
                            if (ca.isHireModel()) {
                                pendingSimId = cardNum;
                                checkGiftCard(pendingSimId);
                            } else {
                                Message msg = handler.obtainMessage(9);
                                msg.obj = cardNum;
                                msg.sendToTarget();
                            }
                            break;
                        }
                    }
                        break;
                }
            }
        });
        cardSelectDialog.setCards(boundCards);
        cardSelectDialog.show();
    }


    /**
     * Grid of recommended packages filled by load; tapping an item opens its package details.
     */
    public class RecommendAdapter extends RecyclerView.Adapter<RecommendAdapter.RecommendViewHolder> implements View.OnClickListener{
        public List<PackageInfo2> packages;


        @Override
        public void onBindViewHolder(@NonNull RecommendViewHolder holder, int position) {
            if (packages == null) {
                return;
            }
            PackageInfo2 info = packages.get(position);
            holder.bindPackage(info);
            holder.rootView.setTag(position);
            holder.rootView.setOnClickListener(this);
        }

        @NonNull
        @Override
        public RecommendViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View root = View.inflate(getContext(), R.layout.item_number_manager_recommend, null);
            return new RecommendViewHolder(root);
        }

        @Override
        public int getItemCount() {
            return packages == null ? 0:packages.size();
        }

        @Override
        public void onClick(View v) {
            // The position comes from the tag set in onBindViewHolder and is checked against the
            // current list, which setData may have replaced since.
            int pos = (int) v.getTag();
            if (packages != null && packages.size() > pos)
            {
                PackageInfo2 packageInfo2 = packages.get(pos);
                openPackageDetail(packageInfo2);
            }
        }

        /**
         * Replaces the list and redraws every item; null empties the grid.
         */
        public void setData(List<PackageInfo2> s) {
            this.packages = s;
            notifyDataSetChanged();
        }

        public class RecommendViewHolder extends RecyclerView.ViewHolder {
            public ImageView packageImage;
            public TextView currencyText, dayPriceText, packageNameText;
            public View rootView;

            public RecommendViewHolder(@NonNull View itemView) {
                super(itemView);
                packageImage = (ImageView) itemView.findViewById(R.id.iv_hotrecommend);
                currencyText = (TextView) itemView.findViewById(R.id.low_price_b);
                dayPriceText = (TextView) itemView.findViewById(R.id.low_price_c);
                rootView = itemView.findViewById(R.id.ll_root);
                packageNameText = (TextView) itemView.findViewById(R.id.tv_package_name);
            }


            public void bindPackage(PackageInfo2 item) {
                x.image().bind(packageImage, item.getPackageImg(), countryImageOptions);
                currencyText.setText(item.getCurrencySymbol());
                dayPriceText.setText(item.getPackageDayPrice());
                packageNameText.setText(item.getPackageName());
            }
        }
    }

    /**
     * Image options: packageImageOptions for the current package logo, listHeadOptions for number
     * rows, countryImageOptions for recommended packages, each showing its placeholder while
     * loading and on failure.
     */
    public ImageOptions packageImageOptions = new ImageOptions.Builder()
            .setLoadingDrawableId(R.drawable.guanli_big_head_default)
            .setFailureDrawableId(R.drawable.guanli_big_head_default)
            .setImageScaleType(ImageView.ScaleType.FIT_XY)
            .build();
    public ImageOptions listHeadOptions = new ImageOptions.Builder()
            .setLoadingDrawableId(R.drawable.guanli_list_head)
            .setFailureDrawableId(R.drawable.guanli_list_head)
            .setImageScaleType(ImageView.ScaleType.FIT_XY)
            .build();


    public ImageOptions countryImageOptions = new ImageOptions.Builder()
            .setLoadingDrawableId(R.drawable.country_hot_default)
            .setFailureDrawableId(R.drawable.country_hot_default).build();

    /**
     * Shows the action sheet for a number after closing any open popup or sheet. Choices are
     * matched by label text, so callers must build labels from these same resource strings. View
     * needs a package id and opens the package details in DetailActivity. Delete posts message 6
     * with the record after 500 ms. Any other entry, meaning the phone line, is copied to the
     * clipboard as shown, label included.
     */
    public final void showNumberActions(final String[] actions, final SimRecord record) {
        if (functionPopup != null) {
            functionPopup.dismiss();
            functionPopup = null;
        }
        if (actionSheet != null) {
            actionSheet.dismiss();
            actionSheet = null;
        }

        actionSheet = new MessageDialog(null, null, getContext().getString(R.string.cancel),
                null, actions, getContext(), Dialog2.DialogStyle.ActionSheet, new DialogClickListener(){
            @Override
            public void onClick(Dialog2 dialog, int which) {
                // Cancel and out-of-range indexes do nothing.
                if (which < 0 || which >= actions.length) {
                    return;
                }
                if (getString(R.string.btn_sim_view).equals(actions[which])) {
                    String pkgId = record.getPackageId();
                    if (TextUtils.isEmpty(pkgId)) {
                        showToast(R.string.fail_operator);
                        return;
                    }
                    Intent intent = new Intent(getContext(), DetailActivity.class);
                    intent.putExtra("fragment_dst", PackageDetailFragment.class.getName());
                    Bundle b1 = new Bundle();
                    b1.putString("en_id", pkgId);
                    b1.putString("en_country_id", record.getCountryId());
                    b1.putString("en_country_name", record.getCountry());
                    b1.putString("en_number", record.getPhone());
                    b1.putString("orderCode", record.getOrderCode());
                    Logger.info(""+record.getOrderCode());
                    intent.putExtras(b1);
                    getContext().startActivity(intent);
                } else if (getString(R.string.title_delete_number).equals(actions[which])) {
                    Message msg = handler.obtainMessage(6);
                    msg.obj = record;
                    handler.sendMessageDelayed(msg, 500);
                } else {
                    NetworkUtils.copyToClipboard(actions[which]);
                    showToast(getString(R.string.copy_success));
                }
            }
        });
        actionSheet.setCancelable(true);
        actionSheet.show();
    }

    /**
     * State carried across asynchronous steps: pendingSimId is the lease card waiting for its
     * status check in message 192, and awaitingBind with pendingNumberId mark a successful bind
     * that must be followed by the write confirmation once the card reloads.
     */
    public String pendingSimId;
    public boolean awaitingBind;
    public  String pendingNumberId;

    /**
     * BleSimWriter sees each message first and stops dispatch when it handles it; codes not listed
     * here go to the base class.
     */
    @Override
    public void handleLoadingMessage(Message msg) {
        if (bleController != null && (bleController.handleMessage(msg))) {
            return;
        }

        switch (msg.what) {
            // Message 6 confirms deletion of the record in obj. On server success the record is
            // dropped from simCard and the list is reset to its unused numbers; on error a network
            // toast shows.
            case 6: {
                final SimRecord record = (SimRecord) msg.obj;
                Logger.debug("showDialog:delNumber:" + record.getId());
                MessageDialog dialog = new MessageDialog(null, getString(R.string.tip_delete_number),
                        getString(R.string.cancel), null, new String[]{getString(R.string.delete)},
                        getContext(), Dialog2.DialogStyle.Alert, new DialogClickListener(){
                    @Override
                    public void onClick(Dialog2 dialog, int which) {
                        if (which < 0) {
                            return;
                        }
                        NumberSyncManager.deleteNumber(record.getId(), new JsonCallback(null, "deleteNumber:"+record.getId()) {
                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {
                                super.onError(ex, isOnCallback);
                                showToast(R.string.title_network_err);
                            }

                            @Override
                            public void onSuccess(String body) {
                                super.onSuccess(body);
                                simCard.invalidTarget(record);
                                numberAdapter.setData(simCard.getNotUsedNumbers());
                            }
                        });
                    }
                });
                dialog.setCancelable(true);
                dialog.show();
            }
            break;
            // Message 9 uses the selected number with the card number in obj. Offline, the number
            // is written directly only when that card is the current one and the number already
            // carries a write command for it; otherwise a toast shows. Online, bindOrChangeSim
            // binds it when the card is the current one and sends the change request otherwise.
            case 9: {
                String cardNum = (String) msg.obj;
                boolean forceWrite = selectedNumber.hasWriteCmd() && TextUtils.equals(selectedNumber.getSimId(), cardNum);
                boolean sameSim = TextUtils.equals(simCard.getSimId(), cardNum);//flag used to describe whether the card is the same with the switching card
                if (!NetworkUtils.isNetworkAvailable(getContext())) {
                    if (sameSim && forceWrite) {//ready to write the number to the card without being affected by the network.
                        writeNumberToCard();
                    } else {
                        showToast(R.string.tip_operate_fail_without_net);
                    }
                    return ;
                }
                bindOrChangeSim(sameSim, cardNum);
            }
            break;
            // Message 192 means a lease status for the card in obj is ready. For the chooser's
            // pending card, a locked lease shows the expiry dialog and stops with pendingSimId
            // kept; otherwise the flow continues as message 9 and the pending id is cleared. For
            // the displayed card the lease box is refreshed, and any other card goes to the base
            // class.
            case 192:
            {
                String cardNum = (String) msg.obj;
                if (TextUtils.equals(pendingSimId, cardNum)) {
                    LeaseStatus simStatus = giftCards.get(pendingSimId);
                    if (simStatus != null && simStatus.isLocked()) {
                        showHireExpired(simStatus);
                        return ;
                    }
                    Message rmsg = handler.obtainMessage(9);
                    rmsg.obj = pendingSimId;
                    rmsg.sendToTarget();
                    pendingSimId = null;
                } else if (simCard != null && TextUtils.equals(simCard.getSimId(), cardNum)) {
                    refreshHireStatus();
                } else {
                    super.handleLoadingMessage(msg);
                }
            }
            break;
            case 173: {
                openBleCheck();
            }
            break;
            // Message 5539 starts the write once permissions are granted. It is queued both as a
            // fallback by writeNumberToCard and after the permission result, so the remaining
            // queued copies are removed first and only the first to arrive runs.
            case 5539:
                handler.removeMessages(5539);
                if (bleController != null && bleController.hasBlePermissions()) {
                    bleController.startSession(simCard, selectedNumber);
                } else {
                    Logger.debug("on bleTimeout[PERMISSION]");
                    showToast(R.string.sc_head_tip);
                }
                break;
            case 174: {
                showRestartDialog();
            }
            break;
            default:
                super.handleLoadingMessage(msg);
                break;
        }
    }

    /**
     * Refreshes the current package and list, then shows the restart tip. The APN hint is included
     * when the selected number has an APN, and the dialog's second flag is true when this tab is
     * not visible in a running MainActivity. selectedNumber must be non-null here.
     */
    public void showRestartDialog() {
        //refresh data
        if (simCard != null && selectedNumber != null) {
            showCurrentPackage(simCard.getCurrentNumber());
            numberAdapter.setData(simCard.getNotUsedNumbers());
        }
        boolean showApn = !TextUtils.isEmpty(selectedNumber.getApn());
        String topActivityName = MainActivity.class.getName();
        boolean isShowing = getUserVisibleHint() && NetworkUtils.isActivityRunning(getContext(), topActivityName);
        Logger.debug("fragment.isShowing:" + isShowing);
        RestartTipDialog dialog = RestartTipDialog.newInstance(showApn, !isShowing);
        dialog.setCallback(this);
        dialog.show(getFragmentManager(), "restart");

        // The in-memory card is cached so refreshSimCard and later launches see its current state.
        saveSimCardCache();
    }


    //save the cache number
    public final void saveSimCardCache() {
        // Writes the in-memory card under the same cache key and in the same response shape that
        // load stores and refreshSimCard reads, with status 1 and the card as the only result.
        String url = "https://api.simcard.example/number/use/page?returnData=0";
        ApiResult<SimCard> ret = new ApiResult<>();
        ret.status = 1;
        ret.addResult(simCard);
        AppSettings.saveString(url, gson.toJson(ret));
    }

    /**
     * Asks whether to write the number to the card; confirming runs checkBindAndChange. The lookup
     * after show runs at once, before the user answers, so selectedNumber already points at the
     * reloaded record by the time the OK button can be pressed.
     */
    public final void showWriteConfirm() {
        MessageDialog dialog = new MessageDialog(null,
                getString(R.string.msg_write),
                getString(R.string.cancel), null,
                new String[]{getString(R.string.ok)},
                getContext(), Dialog2.DialogStyle.Alert,
                new DialogClickListener(){
                    @Override
                    public void onClick(Dialog2 dialog, int which) {
                        if (which < 0) {
                            return ;
                        }
                        if (pendingNumberId != null) {
                            SystemClock.sleep(200);
                        }
                        checkBindAndChange();
                    }
                });
        dialog.show();
        if (awaitingBind && pendingNumberId != null) {
            awaitingBind = false;
            // The id lookup replaces the old selection with the matching record from the reloaded
            // card and clears pendingNumberId; if no unused number matches, pendingNumberId stays
            // set while awaitingBind is cleared.
            for (SimRecord item : simCard.getNotUsedNumbers()) {
                if (TextUtils.equals(item.getId(), pendingNumberId)) {
                    selectedNumber = item;
                    pendingNumberId = null;
                }
            }
        }
    }

    /**
     * Fetches the user's cards and opens the chooser on success. On a network error the number can
     * still be written offline after a confirm, when it belongs to the current card and has a
     * write command; cancelling that confirm drops the selection and clears the log.
     */
    public final void loadCardList() {
        showLoading();
        String url = "https://api.simcard.example/number/card/list";
        x.http().post(PayRequests.buildPayParams(url), new JsonCallback(this, url){
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                Context context = getContext();
                if (context == null) {
                    return ;
                }
                if (TextUtils.equals(simCard.getSimId(), selectedNumber.getSimId()) && selectedNumber.hasWriteCmd())
                {
                    new MessageDialog(null, getString(R.string.tip_bind_number_without_net),
                            getString(R.string.cancel), null, new String[]{getString(R.string.ok)},
                            context, Dialog2.DialogStyle.Alert, new DialogClickListener(){
                        @Override
                        public void onClick(Dialog2 dialog, int which) {
                            if (which < 0) {
                                selectedNumber = null;
                                App.clearLog();
                            } else {
                                writeNumberToCard();
                            }
                        }
                    }).show();
                } else {
                    showToast(R.string.tip_operate_fail_without_net);
                }
            }

            @Override
            public void onSuccess(String body) {
                super.onSuccess(body);
                ApiResult<HireCard> ret = gson.fromJson(body, new TypeToken<ApiResult<HireCard>>(){}.getType());
                if (ret != null && ret.isSuccess()) {
                    boundCards = ret.getResults();
                    showCardChooser();
                } else {
                    super.onSuccessFail(ret);
                }
            }
        });
    }

    /**
     * Forgets the card and empties its cache entry, so refreshSimCard will find nothing to
     * restore, then redraws.
     */
    public final void clearSimCard() {
        simCard = null;
        AppSettings.saveString("https://api.simcard.example/number/use/page?returnData=0", "");
        refreshSimView();
    }

    /**
     * Fills the current-package box from record, or hides it for null. The APN row shows only when
     * the record has an APN, and the APN is kept on the button's tag for its click handler. When
     * record is non-null, simCard must be set.
     */
    public final void showCurrentPackage(SimRecord record) {
        if (record != null) {
            currentPackageLayout.setVisibility(View.VISIBLE);
            final ListAdapter adapter = numberListView.getAdapter();
            // An empty unused list hides the no-number view while a current package is shown.
            if (adapter != null && adapter.isEmpty()) {
                numberEmptyView.setVisibility(View.GONE);
            }
            currentPackageLayout.setOnClickListener(this);

            x.image().bind(packageLogoView, record.countryImg, packageImageOptions);
            if (simCard.isKing()) {
                kingBadgeView.setVisibility(View.VISIBLE);
            } else {
                kingBadgeView.setVisibility(View.GONE);
            }
            packageNameText.setText(record.getPackageName());
            packageCountryText.setText(record.getCountry());
            packageTimeText.setText(getString(R.string.buy_time, dateFormat.format(record.getOrderTime())));
            if (record.isInvalid()) {
                packageValidText.setText(R.string.unusedpackage);
                packageValidText.setTextColor(getResources().getColor(R.color.gc_red));
            } else {
                packageValidText.setText(R.string.usedpackage);
                packageValidText.setTextColor(getResources().getColor(R.color.gc_blue));
            }

            String apn = record.getApn();
            if (TextUtils.isEmpty(apn)) {
                apnLayout.setVisibility(View.GONE);
            } else {
                apnTipText.setText(getString(R.string.tip_apn, apn));
                apnLayout.setVisibility(View.VISIBLE);
                apnButton.setTag(apn);
            }
        } else {
            currentPackageLayout.setVisibility(View.GONE);
            numberListView.setEmptyView(numberEmptyView);
        }
    }

    /**
     * Shows a lease alert. With a notice key, the card id is appended and the alert is skipped
     * unless NoticeUtils reports that key expired for the 86400000 passed in; showing it saves a
     * new timestamp. A null key always shows. The single button, present only when button is
     * non-null, opens renewal.
     */
    public final void showHireDialog(String noticeKey, String msg, String button) {
        if (noticeKey != null && simCard != null) {
            noticeKey += simCard.getSimId();
        }
        if (noticeKey != null && !NoticeUtils.isExpiredWithType(noticeKey, 86400000)) {
            return ;
        }
        Dialog2 dialog;
        dialog = new MessageDialog(getString(R.string.translate_tips),
                msg, getString(R.string.cancel), null,
                button == null ? null : new String[]{button},
                getContext(), Dialog2.DialogStyle.Alert, new DialogClickListener() {
            @Override
            public void onClick(Dialog2 dialog, int which) {
                if (which >= 0) {
                    openRenew();
                }
            }
        });
        dialog.show();
        if (noticeKey != null) {
            NoticeUtils.saveTimestamp(noticeKey);
        }
    }

    /**
     * Opens the card check screen with the id text exactly as displayed, masked or not.
     */
    public void openBleCheck() {
        Bundle b = new Bundle();
        if (simIdText != null) {
            b.putString("en_data_text", simIdText.getText().toString());
        }
        startDetail(SimCheckFragment.class, b);
    }

    /**
     * Single click handler for the fragment's views, popup entries and row buttons.
     */
    @Override
    public void onClick(View v) {
        //dismiss the function popup
        if (functionPopup != null) {
            functionPopup.dismiss();
            functionPopup = null;
        }

        switch (v.getId()) {
            case R.id.btn_func_nobind: case R.id.btn_func:
            {
                View contentView = LayoutInflater.from(getContext()).inflate(R.layout.sim_func_popup, null);
                View copyCard = contentView.findViewById(R.id.tv_copy_card);
                View changeSim = contentView.findViewById(R.id.tv_change_sim);
                View hireHome = contentView.findViewById(R.id.tv_hire_home);
                View bleCheck = contentView.findViewById(R.id.tv_ble_check);
                View helpBtn = contentView.findViewById(R.id.btn_to_help);
                // Without a card or a paired device, copying the id, changing or checking the card
                // and device help are hidden.
                if (simCard == null || TextUtils.isEmpty(simCard.getMacAddress())) {
                    copyCard.setVisibility(View.GONE);
                    changeSim.setVisibility(View.GONE);
                    bleCheck.setVisibility(View.GONE);
                    helpBtn.setVisibility(View.GONE);
                } else {
                    copyCard.setVisibility(View.VISIBLE);
                    changeSim.setVisibility(View.VISIBLE);
                    bleCheck.setVisibility(View.VISIBLE);
                    helpBtn.setVisibility(View.VISIBLE);
                    copyCard.setOnClickListener(this);
                    changeSim.setOnClickListener(this);
                    bleCheck.setOnClickListener(this);
                    helpBtn.setOnClickListener(this);
                }
                if (App.safeMode) {
                    hireHome.setOnClickListener(this);
                } else {
                    hireHome.setVisibility(View.GONE);
                }
                // The popup is focusable and closes on outside touches, and the transparent
                // background drawable is set with that setting.
                functionPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                functionPopup.setOutsideTouchable(true);
                functionPopup.setBackgroundDrawable(new ColorDrawable(0));
                functionPopup.showAsDropDown(v);
            }
                break;
            case R.id.tv_copy_card: {
                if (simCard == null) {
                    return ;
                }
                if (NetworkUtils.copyToClipboard(simCard.getSimId())) {
                    showToast(getString(R.string.copy_success));
                }
            }
                break;
            case R.id.tv_hire_home: {
                startDetail(HireHomeFragment.class, null);
            }
                break;
            case R.id.tv_ble_check: {
                openBleCheck();
            }
                break;
            // Changing the card offers the two choices from change_card_item; index 0 or 1 is
            // passed as flag_replace_sim to the bind screen.
            case R.id.tv_change_sim: {
                MessageDialog dialog2 = new MessageDialog(getString(R.string.tip_change_title),
                        getString(R.string.tip_change_content), null, null,
                        getResources().getStringArray(R.array.change_card_item),
                        getContext(), Dialog2.DialogStyle.Alert, new DialogClickListener() {
                    @Override
                    public void onClick(Dialog2 dialog, int which) {
                        if (which >= 0 && which <= 1) {
                            Bundle b = new Bundle();
                            b.putInt("flag_replace_sim", which);
                            startDetailForResult(BindSimFragment.class, 16389, b);
                        }
                    }
                });
                dialog2.show();
            }
                break;
            case R.id.btn_simid_eye: {
                if (simCard == null) return ;
                simCard.changeShowSimId();
                updateSimIdDisplay();
            }
                break;
            case R.id.btn_to_help: {
                if (simCard == null) return;
                String url = simCard.getDeviceHelpUrl();
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                Bundle b = new Bundle();
                b.putString("en_title", getString(R.string.btn_to_help));
                b.putString("en_url", url);
                startDetail(WebFragment.class, b);
            }
                break;
            case R.id.view_login_d: {
                App.requireInstance().requireLogin(this, 16384);
            }
                break;
            // Use button on a row; size holds the row position from the tag. App.loggedIn is
            // reset. An unpaired account must first add a card; otherwise checkBindAndChange
            // chooses between writing, rebinding and picking a card.
            case R.id.tv_change_number: {
                if (simCard == null) return ;
                App.loggedIn = false;
                int size = (int) v.getTag();
                selectedNumber = simCard.getUnUsedNumberAtPos(size);
                if (selectedNumber == null) {
                    App.appendLog("targetNumber is Null:pos=" + size);
                    App.flushLog();
                    return ;
                }
                if (TextUtils.isEmpty(simCard.getMacAddress())) {
                    showBindOptions();
                } else {
                    checkBindAndChange();
                }
            }
                break;
            case R.id.btn_bind_sim: case R.id.tip_add_sim: {
                showBindOptions();
            }
                break;
            case R.id.toolbar_menu: {
                //help fragment
                Bundle b = new Bundle();
                b.putBoolean("en_select", false);
                // The help title drops any > characters, and the card's device help URL replaces
                // the default one when present.
                String title = getString(R.string.tip_card_help).replace(">", "");
                b.putString("en_title", title);
                String url = AppConstants.DEFAULT_HELP_URL;
                if (simCard != null && !TextUtils.isEmpty(simCard.getDeviceHelpUrl())) {
                    url = simCard.getDeviceHelpUrl();
                }
                b.putString("en_url", url);
                startDetail(WebFragment.class, b);
            }
                break;
            // The current-package tap shows the same sheet as a row but without delete; the box
            // only shows with a card loaded, so simCard is set here.
            case R.id.rl_currentPackage: {
                SimRecord target = simCard.getCurrentNumber();
                if (target == null) {
                    return ;
                }
                ArrayList<String> tmpList = new ArrayList<>();
                if (!TextUtils.isEmpty(target.getPhone())) {
                    tmpList.add(getString(R.string.user_phone) + ":" + target.getPhone());
                }
                tmpList.add(getString(R.string.btn_sim_view));
                tmpList.trimToSize();
                final String[] actions = tmpList.toArray(new String[tmpList.size()]);
                showNumberActions(actions, target);
            }
                break;
            // Copies the APN, then opens a settings screen chosen from the operator property. A
            // missing value or one under 4 characters opens data roaming. A value without a comma,
            // or with only a trailing comma such as 46000 or 46000, (trailing comma), opens APN
            // settings. Two entries such as 46000,46001 open data roaming.
            case R.id.btn_apn: {
                String apn = (String) v.getTag();
                if (!TextUtils.isEmpty(apn)) {
                    NetworkUtils.copyToClipboard(apn);
                    String number = NetworkUtils.getSystemProperty("gsm.sim.operator.numeric");
                    if (number == null || number.length() < 4) {
                        startActivity(new Intent("android.settings.DATA_ROAMING_SETTINGS"));
                    } else {
                        int n = number.indexOf(",");
                        if (n < 0 || n + 1 == number.length()) {//single sim card
                            startActivity(new Intent("android.settings.APN_SETTINGS"));
                        } else {
                            startActivity(new Intent("android.settings.DATA_ROAMING_SETTINGS"));
                        }
                    }
                }
            }
                break;
            // Both buy links switch MainActivity to tab 8192, so the fragment must be hosted by
            // MainActivity.
            case R.id.tv_buy_package: case R.id.tv_load_all: {
                ((MainActivity) getActivity()).selectTab(8192);
            }
                break;
            case R.id.ll_card: {
                startDetail(CardListFragment.class, null);
            }
                break;
            case R.id.tv_exchange_package:
                startDetail(ExchangePackageFragment.class, null);
                break;
            case R.id.btn_fire_renew:
                openRenew();
                break;
            case R.id.btn_fire_pay:
                showRenewDialog(simCard.getSimId());
                break;
        }
    }

    /**
     * Chooses how to use selectedNumber. A number already bound to a card is blocked when the
     * current card's lease is locked, and it is written directly when bound to the current card.
     * Otherwise the user is asked, with the other card id masked, and confirming calls
     * bindOrChangeSim with the number's own card id. An unbound number needs a card chosen from
     * the list.
     */
    public final void checkBindAndChange() {
        if (selectedNumber == null) {
            return ;
        }
        boolean needBind = selectedNumber.isBindToCard();
        if (needBind) {
            LeaseStatus simStatus = giftCards.get(simCard.getSimId());
            if (simStatus != null && simStatus.isLocked()) {
                showHireExpired(simStatus);
                return ;
            }
            boolean sameCard = TextUtils.equals(simCard.getSimId(), selectedNumber.getSimId());
            if (sameCard) {// equal to current simID
                writeNumberToCard();
            } else {//need confirm
                // Same masking as updateSimIdDisplay: a tab after every five characters and the
                // middle two groups starred; the number's card id must be at least 15 characters
                // long.
                StringBuffer buffer = new StringBuffer(30);
                buffer.append(selectedNumber.getSimId());
                buffer.insert(15, "\t");
                buffer.insert(10, "\t");
                buffer.insert(5, "\t");
                buffer.replace(6, 17, " ***** \t ***** ");
                String msg = getString(R.string.tip_bind_card_error, buffer.toString());
                new Dialog2(null, msg, getString(R.string.not_change), null, new String[]{getString(R.string.btn_change_sim)}, getContext(), Dialog2.DialogStyle.Alert, new DialogClickListener() {
                    @Override
                    public void onClick(Dialog2 dialog, int which) {
                        if (which >= 0) {
                            bindOrChangeSim(false, selectedNumber.getSimId());
                        }
                    }
                }).show();
            }
        } else {// has no cardID,need to bind
            loadCardList();
        }
    }

    /**
     * Sends the bind request for selectedNumber: a bind to the current card when sameCard,
     * otherwise the change request with cardNum. Status -1 and 0 get only the base failure
     * handling; other failures show the server message, or a system error when it is empty.
     */
    public final void bindOrChangeSim(boolean sameCard, String cardNum) {
        final SimRecord target = selectedNumber;
        if (target == null) {
            App.appendLog("NPE.ChangeCard.target=null");
            App.flushLog();
            return ;
        }
        String url;
        // true binds the number to the current card. false moves it to the given card, with
        // flag 0.
        if (sameCard) {
            url = String.format("https://api.simcard.example/number/bind/sim?id=%s&cardNum=%s", target.getId(), simCard.getSimId());
        } else {
            url = String.format("https://api.simcard.example/account/sim/change/v2?cardNum=%s&flag=%s&phoneId=%s", cardNum, String.valueOf(0), target.getId());
        }
        x.http().post(PayRequests.buildPayParams(url), new JsonCallback(null, url) {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                showToast(R.string.tip_operate_fail_without_net);
            }

            @Override
            public void onSuccess(String body) {
                super.onSuccess(body);
                ApiResult<Object> ret = gson.fromJson(body, new TypeToken<ApiResult<Object>>() {
                }.getType());
                if (ret != null && ret.isSuccess()) {
                    showToast(R.string.title_number_change_success);
                    //need write the number to the card
                    awaitingBind = true;
                    // The number id lets showWriteConfirm find the reloaded record after
                    // refreshData, which runs load and reaches the confirmation through the
                    // awaitingBind check.
                    pendingNumberId = selectedNumber.getId();
                    refreshData();
                } else {
                    super.onSuccessFail(ret);
                    if (ret != null && ret.status != -1 && ret.status != 0) {
                        String msg = ret.getMsg();
                        if (TextUtils.isEmpty(msg)) {
                            showToast(R.string.tip_sys_err);
                        } else {
                            showToast(msg);
                        }
                    }
                }
            }
        });
    }

    /**
     * Writes selectedNumber to simCard through BleSimWriter. A number without a write command is
     * not written: when getValidSize is 3 or less, details are logged and a system error shows;
     * otherwise a card-full dialog offers the card list to delete numbers.
     */
    @SuppressLint("InlinedApi")
    public final void writeNumberToCard() {
        if (!selectedNumber.hasWriteCmd()) {
            if (simCard.getValidSize() <= 3) {
                showToast(R.string.tip_sys_err);
                App.appendLog("!!NoCmd,num.pos:" + selectedNumber.getPosition());
                App.appendLog("numId:" + selectedNumber.getId());
                App.appendLog("orderCode:" + selectedNumber.getOrderCode());
                App.appendLog("validSize:" + simCard.getValidSize());
                App.flushLog();
            } else {
                Dialog2 dialog = new Dialog2(null, getString(R.string.tip_number_is_full), getString(R.string.cancel),
                        new String[]{getString(R.string.btn_goto_del_number)}, null, getContext(), Dialog2.DialogStyle.Alert, new DialogClickListener() {
                    @Override
                    public void onClick(Dialog2 dialog, int which) {
                        if (which >= 0) {//right button click
                            startDetail(CardListFragment.class, null);
                        }
                    }
                });
                dialog.show();
            }
            return ;
        }

        if (bleController.hasBlePermissions()) {
            bleController.startSession(simCard, selectedNumber);
        } else {
            // Collects only the missing permissions. From Android 10 (Q) fine location is checked
            // and phone state is not; before that, coarse location and phone state are checked.
            // Missing location adds coarse location, plus fine location on Q and later.
            FragmentActivity context = getActivity();
            boolean bluetoothEnable = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
            boolean locationEnable, phoneEnable;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                locationEnable = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                phoneEnable = true;
            } else {
                locationEnable = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                phoneEnable = (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
            }
            List<String> permisions = new ArrayList<>();
            if (!bluetoothEnable) {
                permisions.add(Manifest.permission.BLUETOOTH);
            }
            if (!locationEnable) {
                permisions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    permisions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
            }
            if (!phoneEnable) {
                permisions.add(Manifest.permission.READ_PHONE_STATE);
            }
            String permTmp[] = new String[permisions.size()];
            // Besides the request, message 5539 is queued as a 5539 ms fallback;
            // onRequestPermissionsResult queues it after 200 ms, and the handler keeps whichever
            // runs first.
            ActivityCompat.requestPermissions(getActivity(), permisions.toArray(permTmp), 10);
            Logger.debug("request ble permission");
            handler.sendEmptyMessageDelayed(5539, 5539);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK, for any request code, cancels a pending bind so no write
        // confirmation follows; OK results change nothing here.
        if (resultCode != Activity.RESULT_OK) {
            awaitingBind = false;
            pendingNumberId = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Every permission result, granted or not, retries the write through message 5539, which
        // shows a toast if permissions are still missing.
        handler.sendEmptyMessageDelayed(5539, 200);
    }

    @Override
    public void onDestroy() {
        // bleController is set to null after destroy; handleLoadingMessage checks for null before
        // using it.
        bleController.destroy();
        bleController = null;
        super.onDestroy();
    }

    /**
     * Saves the alias on the server. The local card copy changes only after a successful response,
     * and a failed response puts the stored alias back in the field.
     */
    public final void setSimAlias(@NonNull final String alias, @NonNull String cardNum) {
        String url = String.format("https://api.simcard.example/number/card/setAlias?alias=%s&cardNum=%s", alias, cardNum);
        x.http().post(PayRequests.buildPayParams(url), new JsonCallback(this, url) {
            @Override
            public void onSuccess(String body) {
                super.onSuccess(body);
                ApiResult<?> ret = gson.fromJson(body, new TypeToken<ApiResult>() {}.getType());
                if (ret != null && ret.isSuccess()) {
                    if (simCard != null) {
                        simCard.setAlias(alias);
                    }
                } else if (simCard != null) {
                    aliasEditText.setText(simCard.getAlias());
                }
            }
        });
    }

}
