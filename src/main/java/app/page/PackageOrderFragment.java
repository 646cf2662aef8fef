/*
 * Lists purchasable call packages loaded from the server into a grid and runs each purchase.
 * Confirming a package either creates an order at once or, when VoipManager reports status 3,
 * saves it in pendingPackageId and runs checkLoginAndPay, which gets a token, registers the device
 * and only then creates the order. An order code opens PayFragment with request code 2, and an OK
 * result for that code finishes the activity. The flow shares the packages list, the adapter, the
 * pending id and one lazily built verify dialog.
 */
package app.page;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import app.dialog.Dialog2;
import app.util.PayRequests;
import app.base.BaseFragment;
import app.base.JsonCallback;
import app.dialog.MessageDialog;
import app.model.ApiResult;
import app.model.OrderRef;
import app.model.UserAccount;
import app.dialog.ConfirmDialog;
import app.voip.VoipManager;
import app.telephone.model.PackageOverview;
import app.telephone.model.PackageOverview.PackageItem;
import app.ui.PayFragment;
import app.ui.adapter.RechargePlanAdapter;
import app.common.Logger;
import app.common.NetworkUtils;

import com.evrovan.ebauth.biz.auth.OnTokenListener;
import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import java.util.ArrayList;
import java.util.List;

import org.xutils.HttpManager;
import org.xutils.common.util.DensityUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 套餐购买组合页
 */
@ContentView(R.layout.fragment_orderpackage)
public class PackageOrderFragment extends BaseBindActivity implements View.OnClickListener {
    @ViewInject(R.id.tv_pakcage_name)
    public TextView packageNameView;
    @ViewInject(R.id.tv_pakcage_extra)
    public TextView extraView;
    @ViewInject(R.id.ll_top_view)
    public View topView;
    @ViewInject(R.id.gv_pakcage_list)//充值套餐列表
    public GridView packageGrid;
    @ViewInject(R.id.tv_charge_tips)
    public TextView chargeTipsView;
    @ViewInject(R.id.toolbar_menu)
    public TextView toolbarMenuView;
    /**
     * 充值套餐列表
     */
    public List<PackageItem> packages;
    public RechargePlanAdapter adapter;
    public MessageDialog confirmDialog;
    /**
     * Set only on the status-3 path and read after device registration succeeds; nothing here
     * clears it.
     */
    public String pendingPackageId;// 待购买(登录后购买)的套餐ID

    @Override
    public void loadData(HttpManager http) {
        super.loadData(http);
        String url = "https://api.callhub.example/phoneTrusted/item?currencyId=" + App.currentMember.getId();
        RequestParams params = PayRequests.buildPayParams(url);
        http.post(params, new JsonCallback(PackageOrderFragment.this, url) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                // A null or unsuccessful response goes to onSuccessFail; a successful one with no
                // first item leaves the screen unchanged.
                ApiResult<PackageOverview> response = gson.fromJson(result,
                        new TypeToken<ApiResult<PackageOverview>>() {
                        }.getType());
                if (response != null && response.isSuccess()) {
                    PackageOverview summary = response.getFirstItem();
                    if (summary != null) {
                        packages = summary.getTrustedItems();
                        adapter.setCurrencySymbol(summary.getCurrencySymbol());
                        adapter.setData(packages);
                        chargeTipsView.setText(summary.getPackagesExplaint());
                        packageNameView.setText(summary.getPackagesText());
                    }
                } else {
                    super.onSuccessFail(response);
                }
            }
        });
    }

    /**
     * 获取订单号
     *
     * @param packageId 套餐ID
     */
    public final void createOrder(final String packageId) {
        // Both values go straight into the query string; on success the returned order code opens
        // the pay page, and a missing order does nothing.
        String url = String.format("https://api.callhub.example/phoneTrusted/orders/confirm?currencyId=%s&packageId=%s",
                App.requireInstance().getCurrencyId(), packageId);
        RequestParams params = PayRequests.buildPayParams(url);
        x.http().post(params, new JsonCallback(PackageOrderFragment.this, url) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                ApiResult<OrderRef> response = gson.fromJson(result,
                        new TypeToken<ApiResult<OrderRef>>() {
                        }.getType());
                if (response != null && response.isSuccess()) {
                    OrderRef order = response.getFirstItem();
                    if (order != null) {
                        String orderNo = order.getOrderCode();
                        openPayPage(orderNo);
                    }
                } else {
                    super.onSuccessFail(response);
                }
            }
        });
    }

    /**
     * 申请手机权限
     *
     * @return 是否已经授权
     */
    public final boolean requestPhonePermissions() {
        FragmentActivity activity = getActivity();
        boolean isPhoneState = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;

        boolean isLocation = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        // Collects only the missing permissions; for example, with phone state granted and
        // location denied, the request asks for location alone.
        ArrayList<String> permissionItems = new ArrayList<>();
        if (!isPhoneState) {
            permissionItems.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (!isLocation) {
            permissionItems.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (permissionItems.size() > 0) {
            permissionItems.trimToSize();
            String[] items = new String[permissionItems.size()];
            permissionItems.toArray(items);
            // Returns false once a request is issued, so the caller stops and the grant arrives
            // asynchronously with request code 10.
            ActivityCompat.requestPermissions(getActivity(), items, 10);
            return false;
        } else {
            return true;
        }
    }

    /**
     * 检测当前用户登录状态，并获取token
     */
    public final void checkLoginAndPay() {
        UserAccount account = App.requireInstance().getAccount();// 当前用户账号
        final String username = account == null ? null : account.getUsername();
        // Without an account or username the purchase stops silently.
        if (TextUtils.isEmpty(username)) {// 尚未登录
            return;
        }
        // On Wi-Fi no token is fetched; the user only sees the verify dialog.
        if (NetworkUtils.isWifiConnected(getContext())) {
            showVerifyDialog();
        } else {// 获取SIM相关权限
            // If permissions are missing they are requested and the flow ends here until it is run
            // again.
            boolean hasPermission = requestPhonePermissions();
            if (hasPermission) {// 已授权
                showLoading();
                VoipManager.getInstance().getToken(new OnTokenListener() {
                    @Override
                    public void onTokenFailed(String tips) {
                        hideLoading();
                        Logger.info("eb", "onTokenFail:" + tips);
                        showVerifyDialog();
                        // Only this specific failure code also resets the stored token; other
                        // failures just show the dialog.
                        if ("4000001".equalsIgnoreCase(tips)) {
                            VoipManager.resetToken(null, null, false);
                        }
                    }

                    @Override//获取token成功
                    public void onTokenSuccess(String aliToken, String sdkDeviceId) {
                        // The token and device id from the SDK go straight to registration, which
                        // creates the pending order on success.
                        registerDevice(aliToken, sdkDeviceId);
                    }
                });
            }
        }
    }

    /**
     * 跳转到支付页面
     *
     * @param orderNo 订单号
     */
    public final void openPayPage(String orderNo) {
        Bundle args = new Bundle();
        args.putString("en_title", getString(R.string.title_pay));
        args.putString("en_id", orderNo);
        args.putBoolean("en_jump", false);
        // The pay URL combines the order code, the literal "order" and the app language through
        // PayRequests.PAY_URL_FORMAT.
        String url = String.format(PayRequests.PAY_URL_FORMAT, orderNo, "order", App.language);
        args.putString("en_url", url);
        // Request code 2 is what onActivityResult checks to finish this screen after payment.
        startDetailForResult(PayFragment.class, 2, args);
    }

    /**
     * 用token注册设备
     *
     * @param aliToken    token
     * @param sdkDeviceId 设备ID
     */
    public final void registerDevice(String aliToken, String sdkDeviceId) {
        String url = String.format("https://api.callhub.example/phoneTrusted/register/v2?aliToken=%s&sdkDeviceId=%s", aliToken, sdkDeviceId);
        RequestParams params = PayRequests.buildPayParams(url);
        x.http().post(params, new JsonCallback(null, url) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                ApiResult response = gson.fromJson(result, ApiResult.class);
                if (response != null && response.isSuccess()) {
                    // Dropping the reference makes showVerifyDialog build a fresh dialog next
                    // time.
                    if (confirmDialog != null) {
                        confirmDialog = null;
                    }
                    // Moving the status off 3 sends later confirmations straight to createOrder.
                    VoipManager.getInstance().setStatus(0);
                    if (!TextUtils.isEmpty(pendingPackageId)) {//有待购买的套餐
                        createOrder(pendingPackageId);
                    }
                } else {
                    // On failure the loading indicator is hidden, the error reported and the
                    // verify dialog shown again.
                    hideLoading();
                    super.onSuccessFail(response);
                    showVerifyDialog();
                }
            }
        });
    }

    /**
     * 显示核实弹窗
     */
    public final void showVerifyDialog() {
        // Built once and reused, so repeated failures show the same dialog rather than stacking
        // new ones.
        if (confirmDialog == null) {
            confirmDialog = new MessageDialog(null, getString(R.string.ebsip_vertify_tips),
                    getString(R.string.btn_i_know), null, null, getContext(), Dialog2.DialogStyle.Alert, null);
            confirmDialog.setCancelable(true);
        }
        confirmDialog.show();
    }

    @Override
    public void bindViews() {
        super.bindViews();
        toolbarMenuView.setOnClickListener(this);

        adapter = new RechargePlanAdapter();
        packageGrid.setAdapter(adapter);

        packageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int pos, long id) {
                // The selection is highlighted before the confirm dialog opens, so it stays marked
                // even if the user cancels.
                adapter.setSelectedIndex(pos);
                adapter.notifyDataSetChanged();// 刷新列表
                final PackageItem item = packages.get(pos);
                if (item != null) {
                    extraView.setText("(" + item.getPackageName() + ")");
                    final String packageId = item.getId();
                    ConfirmDialog dialog = new ConfirmDialog();
                    dialog.setTitleVisible(false);
                    dialog.setCancelText(getString(R.string.consider));
                    dialog.setConfirmText(getString(R.string.buy_now));
                    dialog.setMessage(item.getTips());
                    dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            // Status 3 routes through login, token and device registration with
                            // the package remembered; any other status orders right away.
                            if (VoipManager.getInstance().getStatus() == 3) {
                                pendingPackageId = packageId;
                                checkLoginAndPay();
                            } else {
                                createOrder(packageId);
                            }
                        }
                    });
                    dialog.show(getFragmentManager(), "EbPackage");
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            // The low 16 bits hold the code passed to startDetailForResult; for example, 0x10002 &
            // 0xffff gives 2. This also covers the purchase-records page, which uses code 2 as
            // well.
            if ((requestCode & 0xffff) == 2) { // DetailActivity passes the fragment-encoded code on
                getActivity().finish();
            } else if (requestCode == 10) {
                // A result carrying code 10 restarts the purchase flow.
                checkLoginAndPay();
            }
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.ebsip_buy;
    }

    @Override
    public int getStatsIdRes() {
        return 175;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_menu://购买记录
                // Uses request code 2 too, so an OK result from the records page also finishes
                // this activity.
                startDetailForResult(EbPackageListFragment.class, 2, null);
                break;
        }
    }

    @Override
    public void initView(View contentView) {
        super.initView(contentView);
        toolbarMenuView.setText(R.string.buy_list);
        topView.setBackgroundResource(R.drawable.shape_corner7_white_bg);
        topView.setElevation(DensityUtil.dip2px(8));
        // Asks for phone-state and location access up front; the returned flag is not used here,
        // and checkLoginAndPay checks again later.
        requestPhonePermissions();
    }
}
