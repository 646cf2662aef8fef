package app.dialog;

import android.app.Dialog;
import android.graphics.Color;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.model.ContactItem;
import org.xutils.common.util.DensityUtil;

/**
 * Lets the user pick one of a contact's numbers: one row per number (its type label, then the
 * number). A tap closes the dialog and reports the row position to the listener.
 */
public class PhoneChooserDialog extends DialogFragment {
    public List<ContactItem.ContactPhone> phones = new ArrayList<>();
    public AdapterView.OnItemClickListener itemClickListener;

    public static PhoneChooserDialog newInstance(List<ContactItem.ContactPhone> phones,
                                                 AdapterView.OnItemClickListener listener) {
        PhoneChooserDialog dialog = new PhoneChooserDialog();
        if (phones != null) {
            dialog.phones.addAll(phones);
        }
        dialog.itemClickListener = listener;
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The numbers and the listener are not saved, so a dialog that the system restores closes.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        ListView listView = new ListView(getContext());
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(DensityUtil.dip2px(12));
        listView.setBackground(bg);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return phones.size();
            }

            @Override
            public ContactItem.ContactPhone getItem(int position) {
                return phones.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout row = (LinearLayout) convertView;
                if (row == null) {
                    row = new LinearLayout(parent.getContext());
                    row.setOrientation(LinearLayout.VERTICAL);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setMinimumHeight(DensityUtil.dip2px(56));
                    row.setPadding(DensityUtil.dip2px(16), DensityUtil.dip2px(6), DensityUtil.dip2px(16), DensityUtil.dip2px(6));
                    TextView type = new TextView(parent.getContext());
                    type.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    type.setTextColor(0xFF999999);
                    TextView number = new TextView(parent.getContext());
                    number.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    number.setTextColor(0xFF333333);
                    row.addView(type);
                    row.addView(number);
                }
                ContactItem.ContactPhone phone = getItem(position);
                TextView type = (TextView) row.getChildAt(0);
                if (phone.resId != 0) {
                    type.setText(phone.resId);
                    type.setVisibility(View.VISIBLE);
                } else {
                    type.setVisibility(View.GONE);
                }
                ((TextView) row.getChildAt(1)).setText(phone.number);
                return row;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismissAllowingStateLoss();
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });
        return listView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(DensityUtil.dip2px(280), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
