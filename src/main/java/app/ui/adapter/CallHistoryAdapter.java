package app.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmevik.ws.activitys.DetailActivity;
import com.elmevik.ws.myapp.R;

import app.adapter.DataListAdapter;
import app.base.ViewHolder;
import app.page.CallDetailFragment;
import app.telephone.model.CallSummary;

/**
 * 通话记录: one row per number (name or number, call count, last call time). Missed calls
 * (UI_RED_STATUS) are red. A tap on a row reaches the click listener with the row's id
 * R.id.content and its position as the tag; its detail link opens CallDetailFragment for the
 * row's call-log key (relationId) and number.
 */
public class CallHistoryAdapter extends DataListAdapter<CallSummary> {

    public View.OnClickListener onClickListener;

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public final View newRow(Context context) {
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
        LinearLayout row = new LinearLayout(context);
        row.setId(R.id.content);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(pad, pad, pad, pad);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(context);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        TextView phone = new TextView(context);
        phone.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        texts.addView(name);
        texts.addView(phone);
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView time = new TextView(context);
        time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        row.addView(time, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView detail = new TextView(context);
        detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        detail.setTextColor(context.getResources().getColor(R.color.blue));
        detail.setText(R.string.call_detail_title);
        detail.setPadding(pad, 0, 0, 0);
        row.addView(detail, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ViewHolder holder = new ViewHolder();
        holder.nameView = name;
        holder.phoneView = phone;
        holder.timeView = time;
        holder.detailView = detail;
        holder.contentArea = row;
        // The row (R.id.content) carries the position tag, so the holder sits on an outer frame.
        FrameLayout root = new FrameLayout(context);
        root.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.setTag(holder);
        return root;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = newRow(parent.getContext());
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();

        final CallSummary call = getItem(position);
        if (call == null) {
            return convertView;
        }
        String name = TextUtils.isEmpty(call.nickName) ? call.phone : call.nickName;
        if (call.count > 1) {
            name = name + " (" + call.count + ")";
        }
        holder.nameView.setText(name);
        holder.nameView.setTextColor(call.uistatus == CallSummary.UI_RED_STATUS ? Color.RED : Color.BLACK);
        holder.phoneView.setText(call.phone);
        holder.phoneView.setVisibility(TextUtils.isEmpty(call.nickName) ? View.GONE : View.VISIBLE);
        holder.timeView.setText(CallSummary.getTime(call.date));

        // EbSipControlFragment reads the row position from the tag.
        holder.contentArea.setTag(position);
        holder.contentArea.setOnClickListener(onClickListener);
        holder.detailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), DetailActivity.class);
                intent.putExtra("fragment_dst", CallDetailFragment.class.getName());
                intent.putExtra("en_id", call.relationId);
                intent.putExtra("en_address", call.phone);
                v.getContext().startActivity(intent);
            }
        });
        return convertView;
    }
}
