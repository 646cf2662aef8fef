// Stand-in for the VerificationCodeView library (com.tuo.customview): a row of boxes, one per
// code character, fed by a hidden EditText. Member names are the ones the app calls.
package com.tuo.customview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class VerificationCodeView extends RelativeLayout {

    /** Input callbacks. */
    public interface InputCompleteListener {
        /** A character was deleted. */
        void deleteContent();

        /** A character was entered (the code may now be complete). */
        void inputComplete();
    }

    private final LinearLayout boxLayout;
    private final EditText editText;
    private TextView[] boxes = new TextView[0];
    private InputCompleteListener listener;
    private boolean pwdMode;

    public VerificationCodeView(Context context) {
        this(context, null);
    }

    public VerificationCodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerificationCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        boxLayout = new LinearLayout(context);
        boxLayout.setOrientation(LinearLayout.HORIZONTAL);
        boxLayout.setGravity(Gravity.CENTER);
        addView(boxLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        editText = new EditText(context);
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setTextColor(Color.TRANSPARENT);
        editText.setCursorVisible(false);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Wraps its height: a match_parent child would stretch this wrap_content view to the
        // whole screen and push the views below it off.
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        editText.addTextChangedListener(new TextWatcher() {
            private int before;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                before = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showText(s.toString());
                if (listener != null) {
                    if (s.length() < before) {
                        listener.deleteContent();
                    } else if (s.length() > before) {
                        listener.inputComplete();
                    }
                }
            }
        });
        setEtNumber(4);
    }

    /** Sets the number of code characters (boxes). */
    public void setEtNumber(int number) {
        boxLayout.removeAllViews();
        boxes = new TextView[number];
        for (int i = 0; i < number; i++) {
            TextView box = new TextView(getContext());
            box.setGravity(Gravity.CENTER);
            box.setTextSize(20);
            // A plain outline per box, so empty boxes show where the code goes.
            GradientDrawable outline = new GradientDrawable();
            outline.setStroke(2, Color.GRAY);
            box.setBackground(outline);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            lp.setMargins(8, 8, 8, 8);
            boxLayout.addView(box, lp);
            boxes[i] = box;
        }
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(number)});
        showText(editText.getText().toString());
    }

    /** Sets the input listener. */
    public void setInputCompleteListener(InputCompleteListener listener) {
        this.listener = listener;
    }

    /** Shows the entered characters as dots when true. */
    public void setPwdMode(boolean pwdMode) {
        this.pwdMode = pwdMode;
        showText(editText.getText().toString());
    }

    /** The code entered so far. */
    public String getInputContent() {
        return editText.getText().toString();
    }

    private void showText(String text) {
        for (int i = 0; i < boxes.length; i++) {
            CharSequence c = i < text.length() ? String.valueOf(text.charAt(i)) : "";
            boxes[i].setText(c);
            boxes[i].setTransformationMethod(pwdMode ? PasswordTransformationMethod.getInstance() : null);
        }
    }
}
