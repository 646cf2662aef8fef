/*
 * Lists message conversations from local storage and then syncs with the server. load shows the
 * stored records at once and posts to the sms/list endpoint. It saves each returned item with
 * decrypted content through SmsRecord.saveSms, then shows the store again. Tapping a row opens
 * SmsDetailFragment for that phone number.
 */
package app.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.DataListAdapter;
import app.base.JsonCallback;
import app.base.ViewHolder;
import app.common.MessageCipher;
import app.model.ApiResult;
import app.telephone.model.CallSummary;
import app.telephone.model.SmsItem;
import app.telephone.model.SmsRecord;
import app.ui.PullRefreshListFragment;
import app.util.NoticeUtils;
import app.util.PayRequests;
import app.voip.VoipManager;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.myapp.R;

import java.util.List;

import org.xutils.HttpManager;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class SmsListFragment extends PullRefreshListFragment {

	@Override
	public int getStatsIdRes() {
		return 168;
	}

	@Override
	public int getTitleRes() {
		return R.string.ebsip_message;
	}

	/**
	 * Rows reuse a ViewHolder kept as the view's tag. A seen value of 0 shows the unread flag; any
	 * other value hides it.
	 */
	private DataListAdapter<SmsRecord> smsAdapter = new DataListAdapter<SmsRecord>() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder h = null;
			if (convertView == null) {
				h = new ViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_list_sms_conv, null);
				h.image = (ImageView) convertView.findViewById(R.id.iv_image);
				h.title = (TextView) convertView.findViewById(R.id.tv_title);
				h.content = (TextView) convertView.findViewById(R.id.tv_content);
				h.time = (TextView) convertView.findViewById(R.id.tv_time);
				h.flag = convertView.findViewById(R.id.iv_flag);
				convertView.setTag(h);
			} else {
				h = (ViewHolder) convertView.getTag();
			}
			SmsRecord sp = (SmsRecord) getItem(position);
			h.title.setText(CallSummary.getNickName(sp.phone, getContext()));
			h.content.setText(sp.smsContent);
			h.time.setText(CallSummary.getTime(sp.date));
			if (sp.seen == 0)
				h.flag.setVisibility(View.VISIBLE);
			else
				h.flag.setVisibility(View.GONE);
			return convertView;
		}
	};
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			SmsRecord sp = (SmsRecord) smsAdapter.getItem(position);
			openSmsDetail(sp);
		};
	};

	@Override
	public void initViews(View view) {
		super.initViews(view);
		listView.setAdapter(smsAdapter);
		listView.setOnItemClickListener(itemClickListener);
	}

	/**
	 * Refresh is locked before the detail screen opens, and an unlock is scheduled afterwards.
	 * en_id is the key SmsDetailFragment reads the number from.
	 */
	private void openSmsDetail(SmsRecord sp) {
		lockRefresh();
		Bundle bundle = new Bundle();
		bundle.putString("en_id", sp.phone);
		startDetail(SmsDetailFragment.class, bundle);
		scheduleUnlock();
	}

	@Override
	public void load(HttpManager x_http) {
		// Stored records are shown before the request, so the list has content while the request
		// runs.
		List<SmsRecord> localList = SmsRecord.selectList();
		smsAdapter.setData(localList);
		String url = "https://api.service.example/phoneTrusted/sms/list";
		RequestParams params = PayRequests.buildPayParams(url);
		// A failed or unsuccessful response leaves the local list as it is; nothing else is done
		// here.
		x.http().post(params, new JsonCallback(null, url) {
			@Override
			public void onSuccess(String str) {
				super.onSuccess(str);
				ApiResult<SmsItem> rst = gson.fromJson(str, new TypeToken<ApiResult<SmsItem>>() {
				}.getType());
				if (rst != null && rst.isSuccess()) {
					List<SmsItem> phones = rst.getResults();
					if (phones != null) {
						for (SmsItem si : phones) {
							// Each item is stored under its contact phone. Its date is parsed with
							// the yyyy-MM-dd HH:mm:ss pattern, and its content is decrypted with
							// the VoipManager key and IV.
							SmsRecord.saveSms(si.getContactsPhone(), NoticeUtils.parseTime(si.getDate(), "yyyy-MM-dd HH:mm:ss"),
									MessageCipher.decrypt(si.getContent(), VoipManager.cipherKey, VoipManager.cipherIv));
						}
						// The list is read back from storage, so it shows all stored records
						// merged, not only the server's reply.
						List<SmsRecord> newList = SmsRecord.selectList();
						smsAdapter.setData(newList);
					}
				}
			};
		});
	}

}
