/*
 * Shows the user's saved delivery addresses and either lets them be edited, deleted and made
 * default, or, in select mode, returns the tapped address to the calling activity. The list is
 * filled at once from the server response cached by the last load(), and load() then refreshes it
 * from the server. The adapter renders rows from the adapter data and the mode flags read in
 * initViews. The row buttons route through onClick using the position stored in each button's tag.
 * The chosen address is shared with other screens through App.currentSession, which delete, select
 * and back handling all update.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import org.xutils.HttpManager;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import app.adapter.DataListAdapter;
import app.dialog.Dialog2;
import app.dialog.DialogClickListener;
import app.base.BaseFragment;
import app.base.JsonCallback;
import app.base.ViewHolder;
import app.dialog.MessageDialog;
import app.model.Address;
import app.model.ApiResult;
import app.util.AppSettings;
import app.util.PayRequests;

/**
 * 收货地址列表
 * 保留 {@link #arguments} value_type 请求值
 */
@ContentView(R.layout.fragment_list_address)
public class AddressListFragment extends BaseFragment implements View.OnClickListener {
	@ViewInject(android.R.id.list)
	private ListView listView;
	// 当前选择地址
	private long selectedAddressId = -1;
	// 默认地址索引
	private int selectedIndex = -1;
	private MessageDialog deleteDialog;
	// 记录启动来源的Tag
	private String fragmentSource;
	/**
	 * Read from the en_jump argument; when set and no address is held in App.currentSession,
	 * initViews opens the add-address screen straight away.
	 */
	private boolean jumpBack = false;
	@Event(R.id.button_add_address)
	private void onAddClick(View v){
		// 跳转到添加地址
		startDetailForResult(AddressEditFragment.class, 0, null);
	}
	/**
	 * Posts the list request, and on a successful result stores the raw JSON under the request URL
	 * so the next initViews can show the list before the network answers.
	 */
	@Override
	public void load(HttpManager http) {
		super.load(http);

		// 从服务器加载地址列表
		final String api = "https://api.store.example/account/address/list";
		RequestParams params = PayRequests.buildPayParams(api);
		http.post(params, new JsonCallback(this, api){
			@Override
			public void onSuccess(String s) {
				super.onSuccess(s);
				ApiResult<Address> rs = gson.fromJson(s, new TypeToken<ApiResult<Address>>(){}.getType());
				if (rs!=null && rs.isSuccess()) {
					AppSettings.putString(api, s);
					adapter.setData(rs.getResults());
				}else {
					super.onSuccessFail(rs);
				}
			}
		});
	}

	/**
	 * Passes the address to the edit screen as JSON under en_json, hides this list and adds the
	 * swap to the back stack under the editor's class name, so pressing back returns here; a null
	 * transaction means nothing is opened.
	 */
	private void openAddressEditor(Address address){
		FragmentTransaction tra = newTransaction();
		if (tra == null) {
			return;
		}

		// add source fragment to stack in back
		Fragment sourceFragment = findOrAddFragment(tra, AddressEditFragment.class);
		Bundle bundle = new Bundle();
		bundle.putString("en_json", gson.toJson(address));
		sourceFragment.setArguments(bundle);
		tra.hide(this);
		tra.show(sourceFragment).addToBackStack(AddressEditFragment.class.getCanonicalName()).commit();
	}
	// 是否选择模式
	private boolean selectMode = false;
	/**
	 * Rows are recycled through ViewHolder; click listeners are attached only when a row view is
	 * first inflated, because recycled rows keep theirs.
	 */
	private DataListAdapter<Address> adapter = new DataListAdapter<Address>(){
		@Override
		public View getView(int i, View convertView, ViewGroup viewGroup) {
			ViewHolder holder;
			if (convertView == null){
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_list_address, null);

				holder = new ViewHolder();
				holder.nameView = ((TextView)convertView.findViewById(R.id.tv_address_name));
				holder.phoneView = ((TextView)convertView.findViewById(R.id.tv_address_phone));
				holder.addressView = ((TextView)convertView.findViewById(R.id.tv_address_full));
				holder.actionArea = convertView.findViewById(android.R.id.extractArea);

				holder.checkIcon = ((ImageView)convertView.findViewById(R.id.iv_image));
				holder.defaultView = convertView.findViewById(R.id.view_default);
				holder.defaultText = ((TextView)convertView.findViewById(R.id.tv_address_default));
				holder.defaultIcon = ((ImageView)convertView.findViewById(R.id.iv_address_default));
				holder.deleteView = convertView.findViewById(R.id.view_delete);
				holder.deleteView.setOnClickListener(AddressListFragment.this);
				holder.defaultView.setOnClickListener(AddressListFragment.this);

				convertView.setTag(holder);
			}else{
				holder = ((ViewHolder)convertView.getTag());
			}

			Address address = getItem(i);
			holder.nameView.setText(address.getContact());
			holder.phoneView.setText(address.getPhone());
			holder.addressView.setText(address.getAddressDetail());

			// An address whose status is 'y' is the default, so its "set default" control is made
			// unclickable.
			if (address.getActStatus() == 'y') {
				holder.defaultView.setClickable(false);
				holder.defaultIcon.setEnabled(false);
				holder.defaultText.setText(R.string.default_address);
				selectedIndex = i;
			}else {
				holder.defaultView.setClickable(true);
				holder.defaultIcon.setEnabled(true);
				holder.defaultText.setText(R.string.undefault_address);
			}

			// Select mode hides the edit and delete controls and shows a check only on the address
			// whose id matches the one passed in; ids of 0 or less never get a check.
			if (selectMode) {
				holder.actionArea.setVisibility(View.GONE);
				// 高亮显示选择地址
				if (selectedAddressId>0 && selectedAddressId==address.getId()) {
					holder.checkIcon.setImageResource(R.drawable.ok);
					holder.checkIcon.setVisibility(View.VISIBLE);
				}else {
					holder.checkIcon.setVisibility(View.GONE);
				}
			}else{
				holder.actionArea.setVisibility(View.VISIBLE);
				// The position tags are what onClick reads back to find the address, so they are
				// set only while the controls are visible.
				holder.defaultView.setTag(i); // 附加位置供后续操作
				holder.deleteView.setTag(i);
			}
			return convertView;
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
			// The list has one spacer header, so list position 1 becomes adapter index 0, and a
			// tap on the header gives -1 and is ignored.
			i -= listView.getHeaderViewsCount();
			if (i<0)
				return;

			final Address address = adapter.getItem(i);
			if (selectMode){
				// Select mode hands the address back in two ways: through App.currentSession and
				// as the en_select id in the result, with value_type echoed from the arguments, or
				// 0 if there is none.
				App.currentSession = address;
				Intent intent = new Intent();
				intent.putExtra("value_type", arguments!=null?arguments.getInt("value_type",0):0);
				intent.putExtra("en_select", address.getId());
				FragmentActivity activity = getActivity();
				if (activity!=null) {
					activity.setResult(Activity.RESULT_OK, intent);
					activity.onBackPressed();
				}
			}else{
				openAddressEditor(address);
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getTag() == null) {
			return;
		}
		// The tag holds the row position as set in getView; views without a tag are ignored.
		final int i = Integer.valueOf(v.getTag().toString());
		final long id = adapter.getItem(i).getId();
		switch (v.getId()){
			case R.id.view_delete:{
				final String api = "https://api.store.example/account/address/delete?id="+id;
				// Any earlier confirmation dialog is closed first, so at most one is referenced by
				// deleteDialog.
				if (deleteDialog != null) {
					deleteDialog.dismiss();
					deleteDialog = null;
				}

				deleteDialog = new MessageDialog(null, getString(R.string.tip_delete_address), getString(R.string.cancel), null, new String[]{getString(R.string.ok)}, getContext(), Dialog2.DialogStyle.Alert, new DialogClickListener(){
					@Override
					public void onClick(Dialog2 dialog, int which) {
						// Negative button indexes mean the dialog was cancelled, so nothing is
						// deleted.
						if (which<0)
							return;
						// 确认删除
						if (App.currentSession != null && App.currentSession.getId() == id) {
							// 删除缓存的地址
							App.currentSession = null;
						}
						// 同步到服务器
						RequestParams params = PayRequests.buildPayParams(api);
						// The row is removed from the adapter right away, without waiting for the
						// request; a successful response then reloads the list from the server
						// through refreshData.
						x.http().post(params, new JsonCallback(null, api){
							@Override
							public void onSuccess(String s) {
								super.onSuccess(s);
								refreshData();
							}
						});
						// 应用本地删除
						adapter.delData(i);
					}
				});
				deleteDialog.setCancelable(true);
				deleteDialog.show();
				break;
			}
			case R.id.view_default:{
				final String api = "https://api.store.example/account/change/default/address?id="+id;
				RequestParams params = PayRequests.buildPayParams(api);
				// 同步到服务器
				x.http().post(params, new JsonCallback(this, api){
					@Override
					public void onSuccess(String s) {
						super.onSuccess(s);

						// Only a successful result moves the default flag: every row is set to 'n'
						// and then the tapped one to 'y'. For example, with the default at index
						// 0, tapping index 2 leaves indexes 0 and 1 at 'n' and index 2 at 'y'.
						ApiResult<Object> rs = gson.fromJson(s, new TypeToken<ApiResult<Object>>(){}.getType());
						if (rs!=null && rs.isSuccess()) {
							// 取消之前的默认地址
							for (int k = 0; k < adapter.getCount(); k++) {
								adapter.getItem(k).setActStatus('n');
							}

							adapter.getItem(i).setActStatus('y');
							selectedIndex = i;
							// 刷新显示新的默认地址
							adapter.notifyDataSetChanged();
						}else {
							super.onSuccessFail(rs);
						}
					}
				});
				break;
			}
		}
	}
	@Override
	public void initViews(View v) {
		// Mode, source tag, jump flag and preselected id all come from the launch arguments and
		// are read before the base setup runs; without arguments the list opens in plain edit
		// mode.
		if (arguments!=null) {
			selectMode = arguments.getBoolean("en_select", false);
			fragmentSource = arguments.getString("fragment_src");
			jumpBack = arguments.getBoolean("en_jump", false);
			selectedAddressId = arguments.getLong("en_id", -1);
		}
		super.initViews(v);

		// 在顶部增加一个高度为5的View
		View v_head = new View(getContext());
		v_head.setBackgroundResource(android.R.color.transparent);
		v_head.setMinimumHeight(5);
		listView.addHeaderView(v_head);
		((ImageView)v.findViewById(android.R.id.icon)).setImageResource(R.drawable.blank_taocan);
		((TextView)v.findViewById(android.R.id.text1)).setText(R.string.empty_address);
		listView.setEmptyView(v.findViewById(android.R.id.empty));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);

		if(jumpBack) {
			if (App.currentSession == null) {
				onAddClick(null);
			}
		}

		// The cached response is read under the same URL key that load() stores it under, so a
		// previous successful load appears before the new request returns.
		String json = AppSettings.getString("https://api.store.example/account/address/list");
		ApiResult<Address> rs = gson.fromJson(json, new TypeToken<ApiResult<Address>>() {
		}.getType());
		if (rs != null && rs.isSuccess()) {
			adapter.setData(rs.getResults());
		}
	}
	@Override
	public boolean onBackPressed() {
		// When a source tag was given, the result sent back to the caller repeats the launch
		// arguments and adds the number of addresses as text under en_data_text.
		if (fragmentSource != null) {
			Intent data = new Intent();
			data.putExtras(arguments);
			data.putExtra("en_data_text", String.valueOf(adapter.getCount()));
			getActivity().setResult(Activity.RESULT_OK, data);
		}
		// An empty list means no address can stay chosen, so the shared one is cleared.
		if(adapter.getCount() <= 0) {
			App.currentSession = null;
		}

		// An open delete dialog takes the back press: the dialog closes and the screen stays.
		if (deleteDialog != null && deleteDialog.isShowing()) {
			deleteDialog.dismiss();
			return true;
		}
		return super.onBackPressed();
	}
	@Override
	public int getTitleRes() {
		return R.string.address;
	}
	/**
	 * Any loading message only redraws the rows from the current adapter data.
	 */
	@Override
	public void handleLoadingMessage(Message msg) {
		adapter.notifyDataSetChanged();
	}
	@Override
	public int getStatsIdRes() {
		return 101;
	}
}
