package app.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmevik.ws.myapp.R;

/**
 * Bottom sheet with the two ways to bind a SIM: buy a device (tv_bind_buy) or scan one
 * (tv_bind_scan). Both report to the listener, which tells them apart by id; cancel just closes.
 */
public class BindOptionsDialog extends BaseDialog<Void> {
    public TextView buyView, scanView, cancelView;

    public BindOptionsDialog(Activity activity, View.OnClickListener listener) {
        super(activity, listener);
        float density = activity.getResources().getDisplayMetrics().density;
        int pad = (int) (8 * density);
        int rowHeight = (int) (56 * density);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        LinearLayout card = newCard(density);
        buyView = newOption(R.string.buy_now, R.id.tv_bind_buy);
        card.addView(buyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
        View line = new View(activity);
        line.setBackgroundColor(0xFFDDDDDD);
        card.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        scanView = newOption(R.string.title_scan, R.id.tv_bind_scan);
        card.addView(scanView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
        root.addView(card);

        LinearLayout cancelCard = newCard(density);
        cancelView = newOption(R.string.cancel, View.NO_ID);
        cancelView.setTypeface(Typeface.DEFAULT_BOLD);
        cancelCard.addView(cancelView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = pad;
        root.addView(cancelCard, lp);

        rootView = root;
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            window.setAttributes(params);
        }
        bindViews(root);
        viewsBound = true;
    }

    public final LinearLayout newCard(float density) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(12 * density);
        card.setBackground(bg);
        return card;
    }

    public final TextView newOption(int textRes, int id) {
        TextView view = new TextView(activity);
        view.setId(id);
        view.setText(textRes);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        view.setTextColor(0xFF007AFF);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    @Override
    public void bindViews(View v) {
        buyView.setOnClickListener(listener);
        scanView.setOnClickListener(listener);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
