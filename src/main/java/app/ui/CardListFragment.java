/*
 * Shows the user's SIM number records in two tabs: validAdapter backs the first tab and
 * invalidAdapter the second. Both are filled from a SimCard parsed from a cached JSON string in
 * AppSettings. initViews builds the date format, loads the cache, creates the BleSimWriter and
 * sets up the tabs; selecting a tab swaps the list's adapter, empty text and item-click listener.
 * Tapping a row opens an action sheet that copies the phone, opens package detail or queues a
 * delete question through the handler. Tapping a row's default button picks selectedNumber and,
 * after an optional warning, starts a Bluetooth session, waiting first on a permission result or a
 * timeout message; a successful delete refreshes both adapters and saves the card back under the
 * same cache key.
 */
package app.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.activitys.DetailActivity;
import com.elmevik.ws.activitys.MainActivity;
import com.elmevik.ws.myapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.xutils.HttpManager;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import app.account.BleSimWriter;
import app.adapter.DataListAdapter;
import app.base.BaseFragment;
import app.base.JsonCallback;
import app.base.ViewHolder;
import app.dialog.Dialog2;
import app.dialog.DialogClickListener;
import app.dialog.MessageDialog;
import app.dialog.RestartTipDialog;
import app.model.ApiResult;
import app.model.SimCard;
import app.model.SimRecord;
import app.util.AppSettings;
import app.common.Logger;
import app.common.NetworkUtils;
import app.util.NumberSyncManager;

@ContentView(R.layout.fragment_numberpackage)
public class CardListFragment extends BaseFragment implements View.OnClickListener {
    /**
     * One tab is added per entry of tabTitles by setupTabs; there is no tab item in the layout
     * itself.
     */
    @ViewInject(R.id.tl_title)
    public TabLayout tabLayout;
    /**
     * Order matters: onTabSelected maps position 0 to validAdapter and any other position to
     * invalidAdapter.
     */
    public int[] tabTitles = new int[]{R.string.has_use, R.string.has_unused};
    /**
     * Written as 0 or 1 only by onTabSelected; it keeps its default 0 until the first tab change.
     */
    public int currentTab;
    /**
     * Both colours are -1 until initViews reads them from resources, and setupTabs applies them to
     * the titles, so setupTabs must run after they are read.
     */
    public int selectedTabColor = -1, unselectedTabColor = -1;
    @ViewInject(R.id.lv_Package)
    public ListView packageList;
    @ViewInject(R.id.tv_empty)
    public TextView emptyView;

    /**
     * Created in initViews; handleLoadingMessage offers every handler message to it first, and
     * startSession is given numberData and selectedNumber.
     */
    public BleSimWriter bleHelper;

    /**
     * Formats the order time of each row with the configuration locale; it must exist before
     * either adapter binds a row.
     */
    public SimpleDateFormat dateFormat;
    public PopupWindow popupWindow;
    /**
     * 号码数据
     */
    public SimCard numberData;
    /**
     * 选中的号码
     */
    public SimRecord selectedNumber = null;
    /**
     * Only one action sheet is kept; showNumberActionSheet dismisses the previous one before
     * building the next.
     */
    public MessageDialog actionDialog;

    /**
     * Adapter for the first tab. Rows are recycled through the ViewHolder kept in the view tag,
     * and the default button is tagged with the row position so onClick can look the record up
     * with getValidAtPos.
     */
    public DataListAdapter<SimRecord> validAdapter = new DataListAdapter<SimRecord>() {
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            View view = convertView;
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_number_package, null);
                holder.icon = (ImageView) view.findViewById(R.id.iv_image);
                holder.country = (TextView) view.findViewById(R.id.tv_country);
                holder.number = (TextView) view.findViewById(R.id.tv_number);
                holder.time = (TextView) view.findViewById(R.id.tv_time);
                holder.detail = (TextView) view.findViewById(R.id.tv_detail);
                holder.changeNumber = (TextView) view.findViewById(R.id.tv_change_number);
                holder.packageName = (TextView) view.findViewById(R.id.tv_package_name);
                holder.defaultButton = view.findViewById(R.id.iv_package_default);
                // Only rows from this adapter route the default button to this fragment's onClick.
                holder.defaultButton.setOnClickListener(CardListFragment.this);
                holder.headKing = view.findViewById(R.id.tv_head_king);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            bindNumberView(holder, getItem(i), false);
            // Tags are rewritten on every bind; a recycled view would otherwise still carry the
            // position of the row it showed before.
            holder.changeNumber.setTag(i);
            holder.defaultButton.setTag(i);
            return view;
        }
    };
    /**
     * Adapter for the second tab; rows are bound with invalid set to true, which hides the default
     * button and shows the change-number label.
     */
    public DataListAdapter<SimRecord> invalidAdapter = new DataListAdapter<SimRecord>() {
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            View view = convertView;
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_number_package, null);
                holder.icon = (ImageView) view.findViewById(R.id.iv_image);
                holder.country = (TextView) view.findViewById(R.id.tv_country);
                holder.number = (TextView) view.findViewById(R.id.tv_number);
                holder.time = (TextView) view.findViewById(R.id.tv_time);
                holder.detail = (TextView) view.findViewById(R.id.tv_detail);
                holder.changeNumber = (TextView) view.findViewById(R.id.tv_change_number);
                holder.defaultButton = view.findViewById(R.id.iv_package_default);
                holder.packageName = (TextView) view.findViewById(R.id.tv_package_name);
                holder.headKing = view.findViewById(R.id.tv_head_king);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            bindNumberView(holder, getItem(i), true);
            holder.defaultButton.setTag(i);
            return view;
        }
    };
    /**
     * Builds the entries for a valid row: a phone line when the record has a phone, the view
     * entry, and a delete entry unless the record is the card's current number. Example: the
     * current record with a phone gives two entries, phone and view; a non-current record without
     * a phone gives view and delete.
     */
    public AdapterView.OnItemClickListener validItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            final SimRecord item = validAdapter.getItem(pos);
            ArrayList<String> items = new ArrayList<>();
            String note = item.getPhone();
            if (!TextUtils.isEmpty(note)) {
                items.add(getString(R.string.user_phone) + ":" + item.getPhone());
            }
            items.add(getString(R.string.btn_sim_view));
            if (!numberData.isCurrent(item)) {
                items.add(getString(R.string.title_delete_number));
            }
            items.trimToSize();
            String[] itemArray = items.toArray(new String[items.size()]);
            showNumberActionSheet(itemArray, item);

        }
    };
    /**
     * Rows in the second tab never offer delete; they get the phone line when a phone exists,
     * followed by the view entry.
     */
    public AdapterView.OnItemClickListener invalidItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            final SimRecord item = invalidAdapter.getItem(pos);
            String notes = item.getPhone();
            String[] items;
            if (!TextUtils.isEmpty(notes)) {
                items = new String[]{getString(R.string.user_phone) + ":" + item.getPhone(), getString(R.string.btn_sim_view)};
            } else {
                items = new String[]{getString(R.string.btn_sim_view)};
            }
            showNumberActionSheet(items, item);

        }
    };

    /**
     * Fills one row from a record. Valid rows show the package name and a default button that is
     * disabled when the record is the card's current number; invalid rows show the change-number
     * label instead of the button.
     */
    public final void bindNumberView(ViewHolder holder, SimRecord item, boolean invalid) {
        holder.packageName.setVisibility(View.VISIBLE);
        if (invalid) {
            holder.changeNumber.setVisibility(View.VISIBLE);
            holder.defaultButton.setVisibility(View.GONE);
        } else {
            holder.changeNumber.setVisibility(View.GONE);
            holder.defaultButton.setVisibility(View.VISIBLE);
            //show select status
            holder.packageName.setText((item.getPackageName()));
            if (numberData.isCurrent(item)) {
                holder.defaultButton.setEnabled(false);
            } else {
                holder.defaultButton.setEnabled(true);
            }
        }
        // The badge depends on the card rather than the record, so either every row shows it or
        // none does.
        if (numberData != null && numberData.isKing()) {
            holder.headKing.setVisibility(View.VISIBLE);
        } else {
            holder.headKing.setVisibility(View.GONE);
        }
        holder.country.setText(item.getCountry());
        holder.number.setText(item.getPhone());
        //1:长期有效期，0-自定义有效期，-1-按有效天数
        switch (item.getPackageFlag()) {
            case 0:
                String validStr = getString(R.string.number_active_duration, App.dateFormat.format(item.getStartTime()), App.dateFormat.format(item.getEndTime()));
                holder.time.setText(validStr);
                break;
            case 1:
                holder.time.setText(R.string.number_active_long);
                break;
            case -1: {
                holder.time.setText(getString(R.string.number_active_short, item.getValidDays()));
                break;
            }
            default:
                holder.time.setText(R.string.unused_package);
                break;
        }
        // Uses this fragment's own dateFormat, so the order time shows date, hours, minutes and
        // seconds.
        holder.detail.setText(getString(R.string.buy_time, dateFormat.format(item.getOrderTime())));
        // xUtils loads the country image into the row; options shows the same placeholder while
        // loading and on failure and stretches the image with FIT_XY.
        x.image().bind(holder.icon, item.countryImg, options);
    }

    /**
     * Closes any open popup and sheet, then shows a cancelable sheet. The chosen entry is
     * identified by comparing its text with the localized view and delete strings, so any other
     * entry is taken as the phone line and copied to the clipboard.
     */
    public final void showNumberActionSheet(final String[] actions, final SimRecord number) {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        if (actionDialog != null) {
            actionDialog.dismiss();
            actionDialog = null;
        }
        actionDialog = new MessageDialog(null, null,
                getContext().getString(R.string.cancel), null, actions, getContext(), Dialog2.DialogStyle.ActionSheet, new DialogClickListener() {
            @Override
            public void onClick(Dialog2 dialog, int index) {
                // An index outside the array, such as the one reported for cancel, does nothing.
                if (index < 0 || index >= actions.length) {
                    return;
                }
                if (getString(R.string.btn_sim_view).equals(actions[index])) {
                    String id = number.getPackageId();
                    // Without a package id the detail page has nothing to show, so a failure toast
                    // is shown instead.
                    if (TextUtils.isEmpty(id)) {
                        showToast(R.string.fail_operator);
                        return;
                    }
                    Intent intent = new Intent(getContext(), DetailActivity.class);
                    // DetailActivity is told which fragment to host by class name, and the bundle
                    // carries the package id, country id and name, phone and order code.
                    intent.putExtra("fragment_dst", PackageDetailFragment.class.getName());
                    Bundle bundle = new Bundle();
                    bundle.putString("en_id", id);
                    bundle.putString("en_country_id", number.getCountryId());
                    bundle.putString("en_country_name", number.getCountry());
                    bundle.putString("en_number", number.getPhone());
                    bundle.putString("orderCode", number.getOrderCode());
                    Logger.info("" + number.getOrderCode());
                    intent.putExtras(bundle);
                    getContext().startActivity(intent);
                } else if (getString(R.string.title_delete_number).equals(actions[index])) {
                    // The delete question is posted with a 500 ms delay instead of being shown at
                    // once, and msg.obj carries the record to the handler case.
                    Message msg = handler.obtainMessage(MSG_QUESTION_DEL_NUMBER);
                    msg.obj = number;
                    handler.sendMessageDelayed(msg, 500);
                } else {
                    NetworkUtils.copyToClipboard(actions[index]);
                    showToast(getString(R.string.copy_success));
                }
            }
        });
        actionDialog.setCancelable(true);
        actionDialog.show();
    }

    /**
     * These what-codes reach the switch in handleLoadingMessage only when bleHelper does not
     * handle the message itself.
     */
    private static final int MSG_QUESTION_DEL_NUMBER = 0x06;
    //查看sim卡的记录
    private static final int MSG_SHOW_SIM_DETAIL = 0xAD;
    private static final int MSG_SHOW_RESTART_TIP = 0xAE;
    //蓝牙权限请求结果或超时
    private static final int MSG_BLE_PERMISSION = 5539;
    /**
     * Shared by every row's image load in bindNumberView.
     */
    public ImageOptions options = new ImageOptions.Builder().setLoadingDrawableId(R.drawable.guanli_list_head)
            .setFailureDrawableId(R.drawable.guanli_list_head).
                    setImageScaleType(ImageView.ScaleType.FIT_XY).
                    build();

    /**
     * bleHelper gets the first chance at every message; codes it does not handle go through the
     * switch, and unknown codes go to the base class.
     */
    @Override
    public void handleLoadingMessage(Message msg) {
        if (bleHelper.handleMessage(msg)) {
            return;// handled by  ble dev events
        }
        switch (msg.what) {
            case MSG_SHOW_RESTART_TIP:
                showRestartDialog();
                break;
            case MSG_SHOW_SIM_DETAIL:
                openSimInfoPage();
                break;
            case MSG_QUESTION_DEL_NUMBER: {
                final SimRecord delNumber = (SimRecord) msg.obj;
                Logger.error("showDialog:delNumber:" + delNumber.getId());
                MessageDialog dialog = new MessageDialog(null, getString(R.string.tip_delete_number),
                        getString(R.string.cancel), null, new String[]{getString(R.string.delete)}, getContext(), Dialog2.DialogStyle.Alert, new DialogClickListener() {
                    @Override
                    public void onClick(Dialog2 dialog, int index) {
                        // A negative index means the dialog was cancelled; any other index is the
                        // single delete button.
                        if (index < 0) {
                            return;
                        }
                        NumberSyncManager.deleteNumber(delNumber.getId(), new JsonCallback(null, "deleteNumber:" + delNumber.getId()) {
                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {
                                super.onError(ex, isOnCallback);
                                showToast(R.string.title_network_err);
                            }

                            @Override
                            public void onSuccess(String result) {
                                super.onSuccess(result);
                                // The reply is parsed as an ApiResult with an untyped payload, and
                                // only isSuccess decides the outcome.
                                ApiResult<Object> rcJsonModel = gson.fromJson(result, new TypeToken<ApiResult<Object>>() {
                                }.getType());
                                if (rcJsonModel != null && rcJsonModel.isSuccess()) {
                                    // On success the record is moved out through invalidTarget,
                                    // both lists are rebuilt from the card, and the card is
                                    // written back to the cache so the next loadNumberData sees
                                    // the change.
                                    numberData.invalidTarget(delNumber);
                                    validAdapter.setData(numberData.getValidNumbers());
                                    invalidAdapter.setData(numberData.getInvalidNumbers());
                                    saveNumberData();
                                } else {
                                    showToast(R.string.tip_sys_err);
                                    super.onSuccessFail(rcJsonModel);
                                }
                            }
                        });
                    }
                });
                dialog.setCancelable(true).show();
                break;
            }
            case MSG_BLE_PERMISSION: {
                // Clears any other pending copy, for example the delayed fallback when the
                // permission result arrives first.
                handler.removeMessages(MSG_BLE_PERMISSION);
                // Rechecks the permissions instead of reading grantResults, so even the timeout
                // path starts the session when access was granted.
                if (bleHelper.hasBlePermissions()) {
                    bleHelper.startSession(numberData, selectedNumber);
                } else {
                    Logger.error("on bleTimeout[PERMISSION]");
                    showToast(R.string.sc_head_tip);
                }
                break;
            }
            default:
                super.handleLoadingMessage(msg);
        }
    }

    /**
     * Refreshes the valid list when a card and a selected number exist, then shows a
     * RestartTipDialog with this fragment as its callback. needRestart is true only when the
     * selected record has a non-empty APN; the second flag is true when the fragment is not
     * visible to the user or MainActivity is not the top activity.
     */
    public void showRestartDialog() {
        if (numberData != null && selectedNumber != null) {
            validAdapter.setData(numberData.getValidNumbers());
        }
        boolean needRestart = selectedNumber != null && !TextUtils.isEmpty(selectedNumber.getApn());
        boolean isShowing = getUserVisibleHint() && NetworkUtils.isTopActivity(getContext(), MainActivity.class.getName());
        Logger.error("fragment.isShowing:" + isShowing);
        RestartTipDialog dialog = RestartTipDialog.newInstance(needRestart, !isShowing);
        dialog.setCallback(this);
        dialog.show(getFragmentManager(), "restart");
    }

    //打开 sim的记录页面
    public void openSimInfoPage() {
        // Passes the card's SIM id to SimCheckFragment, so numberData must already be loaded when
        // this message arrives.
        Bundle bundle = new Bundle();
        bundle.putString("en_data_text", numberData.getSimId());
        startDetail(SimCheckFragment.class, bundle);
    }

    @Override
    public void onClick(View view) {
        // Only the default button is handled here. It clears App.loggedIn, resolves the button's
        // position tag to a valid record, and stops with a flushed log entry when that position no
        // longer maps to one.
        if (view.getId() == R.id.iv_package_default) {
            if (numberData == null) {
                return;
            }
            App.loggedIn = false;
            final int pos = (int) view.getTag();
            selectedNumber = this.numberData.getValidAtPos(pos);
            if (selectedNumber == null) {
                App.appendLog("targetNumber is Null:pos=" + pos);
                App.flushLog();
                return;
            }
            // A non-empty warning must be confirmed first: cancelling clears selectedNumber and
            // the log, and confirming starts the scan.
            String alert = selectedNumber.getWarnInfo();
            if (TextUtils.isEmpty(alert)) {
                startBleScan();
            } else {
                DialogClickListener listener = new DialogClickListener() {
                    @Override
                    public void onClick(Dialog2 dialog, int index) {
                        if (index < 0) {
                            selectedNumber = null;
                            App.clearLog();
                        } else {
                            startBleScan();
                        }
                    }
                };
                MessageDialog dialog = new MessageDialog(null, alert,
                        getString(R.string.cancel), null,
                        new String[]{getString(R.string.ok)}, getContext(), Dialog2.DialogStyle.Alert, listener);
                dialog.show();
            }
        }
    }

    /**
     * With permissions granted the session starts at once. Otherwise Bluetooth and coarse location
     * are requested with request code 10, and MSG_BLE_PERMISSION is scheduled so a check still
     * happens if no permission result arrives.
     */
    public final void startBleScan() {
        if (bleHelper.hasBlePermissions()) {
            bleHelper.startSession(numberData, selectedNumber);
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_COARSE_LOCATION}, 10);
            Logger.error("request ble permission");
            handler.sendEmptyMessageDelayed(MSG_BLE_PERMISSION, 5539L);
        }
    }

    /**
     * The request code and results are ignored; the MSG_BLE_PERMISSION case checks the permissions
     * again itself.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        handler.sendEmptyMessage(MSG_BLE_PERMISSION);
    }

    @Override
    public void onDestroy() {
        // bleHelper is null when initViews never ran, so it is released only when it exists,
        // before the base class is destroyed.
        if (bleHelper != null) {
            bleHelper.destroy();
        }
        super.onDestroy();
    }

    /**
     * Builds one custom tab view per title, styling index 0 as selected (16dp, selected colour)
     * and the rest as unselected (14dp, unselected colour). The listener restyles the titles and
     * swaps the adapter, empty text and click listener, so both lists share one ListView.
     */
    public final void setupTabs() {
        View tabView;
        TabLayout.Tab tabAt;
        TextView tvTitle;
        for (int i = 0; i < tabTitles.length; i++) {
            tabAt = tabLayout.newTab();
            tabView = View.inflate(getContext(), R.layout.item_tab_layout, null);
            tvTitle = (TextView) tabView.findViewById(R.id.tv_title);
            tvTitle.setGravity(Gravity.CENTER);
            if (i == 0) {
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                tvTitle.setTextColor(selectedTabColor);
            } else {
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                tvTitle.setTextColor(unselectedTabColor);
            }
            tvTitle.setText(getString(tabTitles[i]));
            tabAt.setCustomView(tabView);
            tabLayout.addTab(tabAt);
        }
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tabAt) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tabAt) {
                View tabView;
                TextView tvTitle;
                tabView = tabAt.getCustomView();
                tvTitle = (TextView) tabView.findViewById(R.id.tv_title);
                tvTitle.setTextColor(unselectedTabColor);
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tabAt) {
                View tabView;
                TextView tvTitle;
                tabView = tabAt.getCustomView();
                tvTitle = (TextView) tabView.findViewById(R.id.tv_title);
                tvTitle.setTextColor(selectedTabColor);
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                if (tabAt.getPosition() == 0) {
                    currentTab = 0x00;
                    emptyView.setText(R.string.valid_package_null);
                    packageList.setAdapter(validAdapter);
                    packageList.setOnItemClickListener(validItemClickListener);
                } else {
                    currentTab = 0x01;
                    emptyView.setText(R.string.invalid_package_null);
                    packageList.setAdapter(invalidAdapter);
                    packageList.setOnItemClickListener(invalidItemClickListener);
                }
            }
        });
    }

    /**
     * Restores numberData from the cached JSON stored under the AppSettings key. An empty string,
     * a failed parse or an unsuccessful result returns early without touching numberData; a null
     * first item still overwrites it before returning. initCurrentNumberToDataList runs before
     * either list is read.
     */
    public final void loadNumberData() {
        String loadedNumberStr = AppSettings.getStringSafe("https://api.simcard.example/number/use/page?returnData=0");
        if (TextUtils.isEmpty(loadedNumberStr)) {
            return;
        }
        ApiResult<SimCard> numberModel = gson.fromJson(loadedNumberStr, new TypeToken<ApiResult<SimCard>>() {
        }.getType());
        if (numberModel == null || !numberModel.isSuccess()) {
            return;
        }
        numberData = numberModel.getFirstItem();
        if (numberData == null) {
            return;

        }
        numberData.initCurrentNumberToDataList();
        if (validAdapter != null) {
            validAdapter.setData(numberData.getValidNumbers());
        }
        if (invalidAdapter != null) {
            invalidAdapter.setData(numberData.getInvalidNumbers());
        }
    }

    public final void saveNumberData() {
        // Wraps the card in a new ApiResult with status 1 and the card as its only result, the
        // same shape loadNumberData parses from this key.
        ApiResult<SimCard> json = new ApiResult<>();
        json.status = 1;
        json.addResult(numberData);
        AppSettings.saveString("https://api.simcard.example/number/use/page?returnData=0", gson.toJson(json));
    }

    @Override
    public void initViews(View rootView) {
        super.initViews(rootView);
        // Order matters: dateFormat is set before any row binds, the cache is loaded before the
        // tabs are built, and the colours are read before setupTabs applies them.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", this.getResources().getConfiguration().locale);
        packageList.setAdapter(validAdapter);
        loadNumberData();
        // bleHelper is built here with this fragment and its handler; handleLoadingMessage relies
        // on it from then on.
        bleHelper = new BleSimWriter<>(this, handler);
        selectedTabColor = getResources().getColor(R.color.gc_black);
        unselectedTabColor = getResources().getColor(R.color.gc_gray_99);
        packageList.setEmptyView(emptyView);
        packageList.setOnItemClickListener(validItemClickListener);
        setupTabs();
    }

    /**
     * Does nothing; the lists are filled from the cache in initViews and rebuilt after deletes.
     */
    @Override
    public void load(HttpManager httpHelper) {

    }

    @Override
    public int getStatsIdRes() {
        return 179;
    }
}
