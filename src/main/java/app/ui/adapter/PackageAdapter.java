package app.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmevik.ws.myapp.R;

import app.adapter.DataListAdapter;
import app.base.ViewHolder;
import app.telephone.model.PackageState;

/**
 * 失效的通话套餐: greyed rows (name, bought and expiry dates). Only the first COLLAPSED_COUNT
 * rows are shown until setShowAll(true).
 */
public class PackageAdapter extends DataListAdapter<PackageState.FailedPackage> {

    /** Rows shown before "load all"; the screen offers "load all" from three packages on. */
    public static final int COLLAPSED_COUNT = 2;

    public boolean showAll = false;

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        return showAll ? count : Math.min(count, COLLAPSED_COUNT);
    }

    public final View newRow(Context context) {
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(pad, pad, pad, pad);
        TextView name = new TextView(context);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        name.setTextColor(Color.GRAY);
        TextView buyTime = new TextView(context);
        buyTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        buyTime.setTextColor(Color.GRAY);
        TextView expireTime = new TextView(context);
        expireTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        expireTime.setTextColor(Color.GRAY);
        row.addView(name);
        row.addView(buyTime);
        row.addView(expireTime);

        ViewHolder holder = new ViewHolder();
        holder.nameView = name;
        holder.timeView = buyTime;
        holder.limitView = expireTime;
        row.setTag(holder);
        return row;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = newRow(parent.getContext());
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();

        PackageState.FailedPackage item = getItem(position);
        if (item == null) {
            return convertView;
        }
        Context context = parent.getContext();
        holder.nameView.setText(item.getPackageName());
        holder.timeView.setText(context.getString(R.string.buy_time, item.getBuyTime()));
        holder.limitView.setText(context.getString(R.string.expire_date, item.getExpireTime()));
        return convertView;
    }
}
