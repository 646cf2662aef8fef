/*
 * Shows the user's purchased call packages and lets them activate one. load posts to the buy-list
 * endpoint and uses the first result to fill three areas: a header for the current package, a list
 * of effective packages backed by istpAdapter, and a list of failed packages backed by
 * istp2Adapter. Tapping an effective package opens a confirm dialog, and confirming calls
 * activatePackage. On success that either finishes the activity or calls refreshData, depending on
 * the isEmpty flag left by the last load.
 */
package app.page;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.myapp.R;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.dialog.ConfirmDialog;
import app.model.ApiResult;
import app.telephone.model.PackageState;
import app.ui.adapter.EbPackageAdapter;
import app.ui.adapter.PackageAdapter;
import app.util.PayRequests;
import app.voip.VoipManager;
import app.dialog.Dialog2;

import java.util.ArrayList;
import java.util.List;

import org.xutils.HttpManager;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_ebpackagelist)
public class EbPackageListFragment extends BaseFragment {

	@ViewInject(R.id.tv_load_all)
	private TextView tv_load_all;

	@ViewInject(R.id.tv_package_limit)
	private TextView tv_package_limit;
	@ViewInject(R.id.tv_package_tips)
	private TextView tv_package_tips;
	@ViewInject(R.id.tv_package_name)
	private TextView tv_package_name;
	@ViewInject(R.id.tv_unused_package)
	private TextView tv_unused_package;
	@ViewInject(R.id.ll_empty)
	private LinearLayout ll_empty;
	@ViewInject(R.id.lv_unused)
	private ListView lv_unused;
	@ViewInject(R.id.lv_list)
	private ListView lv_list;
	@ViewInject(R.id.ll_top)
	private View ll_top;

	private EbPackageAdapter istpAdapter;
	private PackageAdapter istp2Adapter;
	/**
	 * Order code of the last tapped effective package. It is read when the confirm button is
	 * pressed, not when the dialog opens.
	 */
	private String orderCode = null;
	/**
	 * True when the last load found neither a current package nor any failed package. In that case
	 * activatePackage finishes the activity instead of reloading.
	 */
	private boolean isEmpty = false;

	@Override
	public int getStatsIdRes() {
		return 176;
	}

	@Override
	public int getTitleRes() {
		return R.string.buy_list;
	}

	/**
	 * Buy-now goes back one screen. Load-all tells the failed-package adapter to show every row
	 * and then hides itself; it only appears when there are more than two failed packages.
	 */
	@Event(value = { R.id.tv_buy_now, R.id.tv_load_all })
	private void click(View view) {
		switch (view.getId()) {
			case R.id.tv_buy_now:
				getActivity().onBackPressed();
				break;
			case R.id.tv_load_all:
				istp2Adapter.setShowAll(true);
				tv_load_all.setVisibility(View.GONE);
				break;
		}
	}

	@Override
	public void initViews(View view) {
		super.initViews(view);
		istpAdapter = new EbPackageAdapter();
		istp2Adapter = new PackageAdapter();
		ll_empty.setVisibility(view.GONE);
		lv_list.setAdapter(istpAdapter);
		lv_unused.setAdapter(istp2Adapter);
		istpAdapter.setOnclickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each row's view carries its position as its tag. The range check ignores a tag
				// that falls outside the adapter's current data.
				int position = (int) view.getTag();
				if (position >= 0 && position < istpAdapter.getCount()) {
					orderCode = istpAdapter.getItem(position).getOrderCode();
					ConfirmDialog fg = new ConfirmDialog();
					fg.setCanceledOnTouchOutside(false);
					fg.setCancelText(getString(R.string.use_stop));
					fg.setConfirmText(getString(R.string.use_now));
					fg.setMessage(getString(R.string.use_tip));
					fg.setConfirmListener(new ConfirmDialog.ConfirmListener() {
						@Override
						public void onConfirm() {
							activatePackage(orderCode);
						}
					});
					fg.show(getFragmentManager(), "EbPackage");
				}
			}
		});
	}

	@Override
	public void load(HttpManager x_http) {
		super.load(x_http);
		String url = "https://api.service.example/phoneTrusted/buy/list";
		RequestParams params = PayRequests.buildPayParams(url);
		x.http().post(params, new JsonCallback(this, url) {
			@Override
			public void onSuccess(String str) {
				super.onSuccess(str);
				ApiResult<PackageState> rst = gson.fromJson(str, new TypeToken<ApiResult<PackageState>>() {
				}.getType());
				// Needs a successful, non-empty result, and only the first item is used. Any other
				// response goes to onSuccessFail.
				if (rst != null && rst.isSuccess() & !rst.isEmpty()) {
					PackageState states = rst.getFirstItem();
					PackageState.PackageSurplus ep = states.getPresentPackages();
					List<PackageState.FailedPackage> is = states.getFailurePackages();
					List<PackageState.ActivePackage2> ai = states.getEffectivePackages();
					// Stops before reaching getString or any view once the fragment has no
					// activity, because resource lookups need an attached fragment.
					if (getActivity() == null)
						return;
					// Example: no current package and an empty failed list gives true, while a
					// current package or even one failed package gives false. The effective list
					// plays no part here.
					isEmpty = (ep != null || (is != null && is.size() > 0)) ? false : true;
					// The empty view appears only when both the current package and the effective
					// list are null; an empty effective list does not trigger it.
					if (ep == null && ai == null) {
						ll_empty.setVisibility(View.VISIBLE);
						ll_top.setVisibility(View.GONE);
					}
					if (ep != null) {
						ll_empty.setVisibility(View.GONE);
						ll_top.setVisibility(View.VISIBLE);
						VoipManager.getInstance().setStatus(4);
						tv_package_name.setText(ep.getPackageName());
						tv_package_tips.setText(getString(R.string.eb_Surplus, ep.getSurplusMin()));
						// The limit line is set only when an expiry value exists; otherwise it
						// keeps whatever text it had before.
						if (!TextUtils.isEmpty(ep.getExpireNum())) {
							tv_package_limit.setText(getString(R.string.eb_pack_limit, ep.getExpireNum()));
						}
					}
					if (ai != null && ai.size() > 0) {
						istpAdapter.setData(ai);
						// The notice about inactive packages is offered only when there is no
						// current package.
						if (ep == null)
							showActiveDialog(ai);
					} else {
						// Empty lists replace the old rows, so a reload that returns nothing
						// clears them.
						istpAdapter.setData(new ArrayList<PackageState.ActivePackage2>());
					}
					if (is != null && is.size() > 0) {
						istp2Adapter.setData(is);
						tv_unused_package.setVisibility(View.VISIBLE);
						// Example: three failed packages show the load-all button; two or fewer
						// hide it.
						if (is.size() > 2) {
							tv_load_all.setVisibility(View.VISIBLE);
						} else {
							tv_load_all.setVisibility(View.GONE);
						}
					} else {
						istp2Adapter.setData(new ArrayList<PackageState.FailedPackage>());
						tv_unused_package.setVisibility(View.GONE);
					}
				} else
					super.onSuccessFail(rst);
			};
		});
	}

	private void activatePackage(String orderCode) {
		showLoading();
		String url = "https://api.service.example/phoneTrusted/packages/active" + "?orderCode=" + orderCode;
		RequestParams params = PayRequests.buildPayParams(url);
		x.http().post(params, new JsonCallback(this, url) {
			@Override
			public void onSuccess(String str) {
				super.onSuccess(str);
				ApiResult rst = gson.fromJson(str, ApiResult.class);
				if (rst != null && rst.isSuccess()) {
					showToast(R.string.valid_card_success);
					// If the last load had no current or failed package, the flag is cleared,
					// EbSipControlFragment is told to show its dialog on resume, and the activity
					// closes. Otherwise the list reloads in place.
					if (isEmpty) {
						isEmpty = false;
						EbSipControlFragment.showTrustDialogOnResume = true;
						Activity ac = getActivity();
						if (ac != null)
							ac.finish();
					} else
						refreshData();
				} else
					super.onSuccessFail(rst);
			}
		});
	}

	/**
	 * Shows a single notice if any package has activeStatus UN_ACTIVE. A null or empty list shows nothing.
	 */
	private void showActiveDialog(List<PackageState.ActivePackage2> ips) {
		if (ips == null || ips.size() <= 0)
			return;
		boolean used = false;
		for (PackageState.ActivePackage2 ip : ips) {
			if (ip.getActiveStatus() == PackageState.UN_ACTIVE) {
				used = true;
				break;
			}
		}
		if (used) {
			Dialog2 dg = new Dialog2(getString(R.string.tips), getString(R.string.use_tip), null, null,
					new String[] { getString(R.string.btn_i_know) }, getContext(), Dialog2.DialogStyle.Alert, null);
			dg.setCancelable(true);
			dg.show();
		}
	}

}
