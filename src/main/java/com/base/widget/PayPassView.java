/*
 * Builds a payment password pad in code, stacked vertically: a close button, six masked boxes, a
 * forgot link and a 4 by 3 key grid. Each key press goes through onKey, which edits the password
 * buffer and redraws the six boxes from it. Once six digits are held, onKey hands the string to
 * the listener. The close and forgot views only forward to the listener, and every callback is
 * skipped while no listener is set.
 */
package com.base.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmevik.ws.myapp.R;
import org.xutils.common.util.DensityUtil;

/**
 * 支付密码输入: a close button, six password boxes, a "forgot password" link and a number pad.
 * When the sixth digit is entered the listener gets the whole password.
 */
public class PayPassView extends LinearLayout {

    public interface OnPayClickListener {
        void onPassFinish(String passContent);

        void onPayForget();

        void onPayClose();
    }

    public static final int PASS_LENGTH = 6;
    /** Key labels of the number pad; the empty key does nothing, "<" deletes. */
    public static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "<"};

    public OnPayClickListener payClickListener;
    public final StringBuilder password = new StringBuilder();
    /**
     * passBoxes[i] shows the i-th character of password; onKey rewrites all of them after each
     * change.
     */
    public final TextView[] passBoxes = new TextView[PASS_LENGTH];

    public PayPassView(Context context) {
        this(context, null);
    }

    public PayPassView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PayPassView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        initViews();
    }

    public void setPayClickListener(OnPayClickListener listener) {
        this.payClickListener = listener;
    }

    public void initViews() {
        TextView closeView = new TextView(getContext());
        closeView.setText("\u00d7");
        closeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        closeView.setPadding(DensityUtil.dip2px(16), DensityUtil.dip2px(8), DensityUtil.dip2px(16), DensityUtil.dip2px(8));
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (payClickListener != null) {
                    payClickListener.onPayClose();
                }
            }
        });
        addView(closeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout boxRow = new LinearLayout(getContext());
        boxRow.setOrientation(HORIZONTAL);
        boxRow.setGravity(Gravity.CENTER);
        for (int i = 0; i < PASS_LENGTH; i++) {
            TextView box = new TextView(getContext());
            box.setGravity(Gravity.CENTER);
            box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            // Masks the character so each filled box shows a dot instead of the digit.
            box.setTransformationMethod(PasswordTransformationMethod.getInstance());
            GradientDrawable border = new GradientDrawable();
            border.setStroke(1, Color.LTGRAY);
            box.setBackground(border);
            boxRow.addView(box, new LayoutParams(DensityUtil.dip2px(44), DensityUtil.dip2px(44)));
            passBoxes[i] = box;
        }
        addView(boxRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView forgetView = new TextView(getContext());
        forgetView.setText(R.string.forget_pay_password);
        forgetView.setGravity(Gravity.END);
        forgetView.setPadding(DensityUtil.dip2px(16), DensityUtil.dip2px(12), DensityUtil.dip2px(16), DensityUtil.dip2px(12));
        forgetView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (payClickListener != null) {
                    payClickListener.onPayForget();
                }
            }
        });
        addView(forgetView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        for (int row = 0; row < 4; row++) {
            LinearLayout keyRow = new LinearLayout(getContext());
            keyRow.setOrientation(HORIZONTAL);
            for (int col = 0; col < 3; col++) {
                // Keys are read row by row: row 0 gets 1 to 3, and row 3, column 2 gives index 11,
                // the delete key.
                final String key = KEYS[row * 3 + col];
                TextView keyView = new TextView(getContext());
                keyView.setText(key);
                keyView.setGravity(Gravity.CENTER);
                keyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                keyView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onKey(key);
                    }
                });
                // A width of 0 with weight 1 splits each row into three equal keys.
                keyRow.addView(keyView, new LayoutParams(0, DensityUtil.dip2px(52), 1));
            }
            addView(keyRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void onKey(String key) {
        // Delete on an empty password changes nothing but still redraws the boxes.
        if ("<".equals(key)) {
            if (password.length() > 0) {
                password.deleteCharAt(password.length() - 1);
            }
        } else if (key.length() > 0 && password.length() < PASS_LENGTH) {
            password.append(key);
        } else {
            return;
        }
        for (int i = 0; i < PASS_LENGTH; i++) {
            passBoxes[i].setText(i < password.length() ? String.valueOf(password.charAt(i)) : "");
        }
        // Fires whenever a keystroke leaves six digits. The buffer is not cleared, so further
        // digits are ignored until a delete; after deleting and re-entering a digit, the listener
        // fires again.
        if (password.length() == PASS_LENGTH && payClickListener != null) {
            payClickListener.onPassFinish(password.toString());
        }
    }
}
