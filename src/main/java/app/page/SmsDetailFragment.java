/*
 * Shows every message exchanged with one phone number, grouped under header strings in an
 * expandable list. initViews reads the number from the en_id argument, marks its messages seen and
 * sets the title. load then queries the grouped messages, expands each group and selects the last
 * message. GroupedSmsAdapter reads childrenMap and groupList directly, so load assigns both before
 * attaching it.
 */
package app.page;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.base.BaseFragment;
import app.telephone.model.CallSummary;
import app.telephone.model.SmsRecord;

import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.PullableExpandableListView;
import com.elmevik.ws.myapp.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.xutils.HttpManager;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_sms_detail)
public class SmsDetailFragment extends BaseFragment {

	@ViewInject(R.id.pull_to_refresh)
	private PullToRefreshLayout pull_to_refresh;
	@ViewInject(R.id.list_expandale)
	private PullableExpandableListView expandable_list;

	private String contactPhone;

	@Override
	public int getStatsIdRes() {
		return 169;
	}

	/**
	 * Messages keyed by group string. groupList supplies the display order of those keys.
	 */
	private LinkedHashMap<String, List<SmsRecord>> childrenMap;
	private ArrayList<String> groupList;

	@Override
	public void load(HttpManager x_http) {
		// Without a number there is nothing to query, and no adapter is attached.
		if (TextUtils.isEmpty(contactPhone))
			return;
		try {
			SmsRecord.SmsGroups groups = SmsRecord.queryAllSms(contactPhone);
			childrenMap = groups.child;
			groupList = groups.groupList;
			GroupedSmsAdapter adapter = new GroupedSmsAdapter();
			expandable_list.setAdapter(adapter);
			for (int i = 0; i < adapter.getGroupCount(); i++) {
				expandable_list.expandGroup(i);
			}
			// Returning true consumes group clicks, so the expanded groups can't be collapsed.
			expandable_list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					return true;
				}
			});
			// Selects the last child of the last group. Example: 3 groups with 5 messages in the
			// last one gives setSelectedChild(2, 4, true); a count of zero stays at index 0
			// instead of becoming -1.
			int groups_size = adapter.getGroupCount();
			if (groups_size >= 1)
				groups_size -= 1;
			int child_size = adapter.getChildrenCount(groups_size);
			if (child_size >= 1)
				child_size -= 1;
			expandable_list.setSelectedChild(groups_size, child_size, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void initViews(View view) {
		// 处理传递参数
		Bundle bundle = arguments;
		// The number has to be set before load runs, because load returns early when it is empty.
		if (bundle != null) {
			contactPhone = bundle.getString("en_id");
			if (!TextUtils.isEmpty(contactPhone))
				SmsRecord.updateSeen(contactPhone);
		}
		super.initViews(view);
		setTitle(CallSummary.getNickName(contactPhone, getContext()));
		// Pulling is turned off in both directions.
		pull_to_refresh.setPullUpEnable(false);
		pull_to_refresh.setPullDownEnable(false);
	}

	/**
	 * Groups and children are found by position through groupList and childrenMap. No item objects
	 * or ids are supplied, so those methods return null or 0 and hasStableIds is false.
	 */
	public class GroupedSmsAdapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.item_list_sms_conv_message, null);
			}
			TextView tv_content = (TextView) convertView.findViewById(R.id.content);
			// A group with no list reports 0 children, so no child row is ever requested for it.
			List<SmsRecord> childs = childrenMap.get(groupList.get(groupPosition));
			SmsRecord child = childs.get(childPosition);
			if (child != null)
				tv_content.setText(child.smsContent);
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			String group = groupList.get(groupPosition);
			List<SmsRecord> list = childrenMap.get(group);
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			return groupList == null ? 0 : groupList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = View.inflate(getContext(), R.layout.item_sms_group, null);
			TextView textView = (TextView) convertView.findViewById(R.id.tv_sms_time);
			// The header shows the group key string itself.
			textView.setText(groupList.get(groupPosition));
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int arg0, int arg1) {
			// Message rows can't be selected.
			return false;
		}

	}

}
