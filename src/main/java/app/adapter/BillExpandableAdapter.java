/*
 * Feeds an ExpandableListView with bills grouped by date. Each BillList in groups becomes a header
 * row showing its date, and its bills become child rows showing a name, a formatted creation time
 * and a signed, coloured amount. setGroups replaces the whole list and triggers a redraw, and
 * counts, ids and views are all read by position from that one list. Header rows keep their
 * TextView in the view tag and child rows keep a ViewHolder, so recycled views skip the
 * findViewById lookups. The time format is built on the first child row and shared by every later
 * row.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import app.model.BillList;
import app.base.ViewHolder;

import java.text.SimpleDateFormat;
import java.util.List;

public class BillExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Ordered list of date groups, null until setGroups is called; getGroupCount reports a null
     * list as zero groups.
     */
    public List<BillList> groups;

    /**
     * Created on first use in getChildView from the date_format_time string and the configuration
     * locale at that moment, then reused for every row.
     */
    public SimpleDateFormat dateFormat;

    public void setGroups(List<BillList> groups) {
        this.groups = groups;
        // The list reference is stored as given; the notify call makes the list view re-query
        // counts and rebuild its visible rows.
        this.notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null group entry or a null bill list both give zero children, so such a group shows
        // only its header.
        BillList g = groups.get(groupPosition);
        int size = 0;
        if (g != null) {
            List<BillList.Bill> billList = g.getBills();
            if (billList != null) {
                size = billList.size();
            }
        }
        return size;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        return groups == null ? 0 : groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView timeView;
        if (convertView == null) {
            // The date TextView itself is stored as the tag, so a recycled header reuses it
            // without another lookup.
            convertView = View.inflate(parent.getContext(), R.layout.item_bill_list_group, null);
            timeView = (TextView) convertView.findViewById(R.id.tv_time);
            convertView.setTag(timeView);
        } else {
            timeView = (TextView) convertView.getTag();
        }
        // With a null or empty list, a recycled header keeps whatever text it showed before.
        if (groups != null && groups.size() > 0) {
            BillList g = groups.get(groupPosition);
            if (g != null) {
                timeView.setText(g.getDate());
            }
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_bill_list, null);
            holder = new ViewHolder();
            holder.titleText = (TextView) convertView.findViewById(R.id.tv_bill_name);
            holder.timeText = (TextView) convertView.findViewById(R.id.tv_bill_create_time);
            holder.detailText = (TextView) convertView.findViewById(R.id.tv_bill_money);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (groups != null && groups.size() > 0) {
            // Double-checked creation under the adapter's lock, so the format is built once and
            // then only read.
            if (dateFormat == null) {
                synchronized (this) {
                    if (dateFormat == null) {
                        Context context = App.requireInstance();
                        dateFormat = new SimpleDateFormat(context.getString(R.string.date_format_time), context.getResources().getConfiguration().locale);
                    }
                }
            }
            BillList g = groups.get(groupPosition);

            // The child position indexes straight into the group's bills, within the size that
            // getChildrenCount reported.
            BillList.Bill bill = g.getBills().get(childPosition);
            holder.titleText.setText(bill.getBillName());
            holder.timeText.setText(dateFormat.format(bill.getCreateTime()));
            String plus;
            int color;
            // Only order type 1 is shown as a top-up, with a plus sign in gc_red; every other type
            // gets a minus sign in gc_gray_33. For type 1 and amount 50 the text is "+50".
            if (bill.getOrderType() != 1) {
                //消费记录
                plus = "-";
                color = parent.getContext().getResources().getColor(R.color.gc_gray_33);
            } else {
                //充值记录
                plus = "+";
                color = parent.getContext().getResources().getColor(R.color.gc_red);
            }
            holder.detailText.setTextColor(color);
            holder.detailText.setText(plus + bill.getAmount());
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows report themselves as selectable, so the list passes child clicks through.
        return true;
    }
}
