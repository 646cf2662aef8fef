/*
 * Shows a 300dp-wide rounded card with a gift card's name and number taken from the fragment
 * arguments, a fixed-height list of usage records and an OK button that closes it. The records
 * live in the records field, which setUseLogs refills, and the adapter field draws them, building
 * each row in code. Until records arrive, the list has no rows and its empty view shows a dash in
 * their place.
 */
package app.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.model.UsageRecord;
import org.xutils.common.util.DensityUtil;

/**
 * Usage log of one gift card: its name and number, then one row per use (order code, time, amount
 * and the balance left). The records arrive after the dialog opens, through {@link #setUseLogs}.
 */
public class GiftCardUseDialog extends DialogFragment {
    /**
     * Argument keys written by newInstance and read back in onCreateView.
     */
    public static final String ARG_NAME = "gc_name";
    public static final String ARG_NUMBER = "gc_number";

    public List<UsageRecord> records = new ArrayList<>();
    /**
     * Formats use times with the device's default locale.
     */
    public SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    public ListView listView;
    public TextView emptyView;

    /**
     * Created along with the fragment, so setUseLogs can update it before or after the list view
     * exists.
     */
    public BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public UsageRecord getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row has a fixed shape that the binding below relies on: child 0 is the top line
            // (order code left, amount right) and child 1 the bottom line (time left, balance
            // right); the left text of each line takes the free width through weight 1.
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = new LinearLayout(parent.getContext());
                row.setOrientation(LinearLayout.VERTICAL);
                row.setPadding(DensityUtil.dip2px(16), DensityUtil.dip2px(8), DensityUtil.dip2px(16), DensityUtil.dip2px(8));
                LinearLayout top = new LinearLayout(parent.getContext());
                top.addView(newText(14, 0xFF333333, Gravity.START), new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                top.addView(newText(14, 0xFF333333, Gravity.END));
                LinearLayout bottom = new LinearLayout(parent.getContext());
                bottom.addView(newText(12, 0xFF999999, Gravity.START), new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                bottom.addView(newText(12, 0xFF999999, Gravity.END));
                row.addView(top);
                row.addView(bottom);
            }
            UsageRecord record = getItem(position);
            LinearLayout top = (LinearLayout) row.getChildAt(0);
            LinearLayout bottom = (LinearLayout) row.getChildAt(1);
            ((TextView) top.getChildAt(0)).setText(record.getOrderCode());
            TextView amount = (TextView) top.getChildAt(1);
            amount.setText(record.getUsedAmount());
            // Payments use the same value as Dialog2.COLOR_DESTRUCTIVE and other records a second
            // colour; the use time below is read by Date as epoch milliseconds.
            amount.setTextColor(record.isPay() ? 0xFFFF3B30 : 0xFF34C759);
            ((TextView) bottom.getChildAt(0)).setText(timeFormat.format(new Date(record.getUseTime())));
            ((TextView) bottom.getChildAt(1)).setText(record.getBalance());
            return row;
        }
    };

    /**
     * Name and number travel as arguments, so they are kept when the fragment is recreated; the
     * records are not.
     */
    public static GiftCardUseDialog newInstance(String name, String number) {
        GiftCardUseDialog dialog = new GiftCardUseDialog();
        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);
        args.putString(ARG_NUMBER, number);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Needs the fragment's context, so it is called only while the dialog's views are built.
     */
    public final TextView newText(int sizeSp, int color, int gravity) {
        TextView view = new TextView(getContext());
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        view.setGravity(gravity);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The usage records are not saved, so a dialog that the system restores closes.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The default dialog loses its title area, and a touch outside closes it.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(DensityUtil.dip2px(12));
        root.setBackground(bg);

        TextView nameView = newText(17, 0xFF333333, Gravity.CENTER);
        nameView.setTypeface(Typeface.DEFAULT_BOLD);
        nameView.setPadding(DensityUtil.dip2px(16), DensityUtil.dip2px(16), DensityUtil.dip2px(16), 0);
        // Without arguments the name and number stay blank.
        nameView.setText(args != null ? args.getString(ARG_NAME) : null);
        root.addView(nameView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView numberView = newText(13, 0xFF999999, Gravity.CENTER);
        numberView.setPadding(DensityUtil.dip2px(16), DensityUtil.dip2px(4), DensityUtil.dip2px(16), DensityUtil.dip2px(8));
        numberView.setText(args != null ? args.getString(ARG_NUMBER) : null);
        root.addView(numberView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Registered below as the ListView's empty view: it is shown in place of the rows while
        // the adapter is empty and hidden once records arrive.
        emptyView = newText(14, 0xFF999999, Gravity.CENTER);
        emptyView.setText("-");
        root.addView(emptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(48)));

        // A fixed 240dp height makes long logs scroll inside the card rather than grow it.
        listView = new ListView(getContext());
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DensityUtil.dip2px(240)));

        View line = new View(getContext());
        line.setBackgroundColor(0xFFDDDDDD);
        root.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        TextView closeButton = newText(17, 0xFF007AFF, Gravity.CENTER);
        closeButton.setText(android.R.string.ok);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismissAllowingStateLoss lets the close go through even after the host's state
                // was saved.
                dismissAllowingStateLoss();
            }
        });
        root.addView(closeButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(48)));
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Applied after super.onStart, once the dialog and its window exist: the transparent
        // background lets the rounded card show, and the width is fixed at 300dp.
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(DensityUtil.dip2px(300), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Copies the given records, so later changes to the caller's list do not show here; null
     * clears the log. The adapter is then told to redraw.
     */
    public void setUseLogs(List<UsageRecord> logs) {
        records.clear();
        if (logs != null) {
            records.addAll(logs);
        }
        adapter.notifyDataSetChanged();
    }
}
