/*
 * A stepper with minus and plus buttons around a non-editable number field, keeping currentVal
 * within minDefaultNum and maxDefaultNum. Every change goes through setCurrent, which writes the
 * value into the field. The field's TextWatcher callback afterTextChanged then re-enables or greys
 * out each button and reports the value to the listener with its eventId. Clicks either step the
 * value by one or, when a replacement listener is set, go only to that listener.
 */
package com.base.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmevik.ws.myapp.R;

import app.ui2.StyleableIds;

public class NumberPickerView extends LinearLayout implements View.OnClickListener, TextWatcher {
    public TextView btnAdd;
    public TextView btnSub;
    /**
     * Starts at 1, equal to the default minimum. setCurrent only accepts values inside the current
     * bounds.
     */
    public int currentVal = 1;
    public int defaultColor;
    public String eventId;
    public EditText mNumText;

    public interface OnNumberChangeListener {
        void onChange(String eventId, int number);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public NumberPickerView(Context context) {
        super(context);
        initNumberPickerView(context, null);
    }

    public NumberPickerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initNumberPickerView(context, attributeSet);
    }

    private void initNumberPickerView(Context context, AttributeSet attributeSet) {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, StyleableIds.attrsSingle);
        // Attribute index 0 may swap in a different layout. It must still contain button_sub,
        // button_add and middle_count, because those views are used below without null checks.
        int resourceId = typedArray.getResourceId(0, R.layout.view_number_picker);
        typedArray.recycle();
        LayoutInflater.from(context).inflate(resourceId, this);
        this.btnSub = (TextView) findViewById(R.id.button_sub);
        this.btnAdd = (TextView) findViewById(R.id.button_add);
        this.mNumText = (EditText) findViewById(R.id.middle_count);
        this.defaultColor = context.getResources().getColor(R.color.textGrayD8);
        this.btnAdd.setOnClickListener(this);
        this.btnSub.setOnClickListener(this);
        this.mNumText.addTextChangedListener(this);
        // The field is disabled, so only the buttons and setters change the value. The watcher
        // registered above already fires for the setText below, setting the initial button states
        // before any listener exists.
        this.mNumText.setEnabled(false);
        EditText editText = this.mNumText;
        StringBuilder sb = new StringBuilder();
        sb.append(this.minDefaultNum);
        sb.append("");
        editText.setText(sb.toString());
    }
    
    public OnNumberChangeListener mOnNumberChangeListener;

    /**
     * This is the single refresh point: any text change, including the one setCurrent causes,
     * updates both buttons and notifies the listener.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        enableOrDisableView(this.btnSub, this.currentVal > this.minDefaultNum);
        enableOrDisableView(this.btnAdd, this.currentVal < this.maxDefaultNum);
        OnNumberChangeListener onNumberChangeListener = this.mOnNumberChangeListener;
        if (onNumberChangeListener != null) {
            onNumberChangeListener.onChange(this.eventId, this.currentVal);
        }
    }

    public int getNumText() {
        return this.currentVal;
    }
    
    @Override
    public void onClick(View view) {
        // A replacement listener takes over the buttons completely, so the value is not stepped.
        OnClickListener onClickListener = this.mReplaceClickListener;
        if (onClickListener != null) {
            onClickListener.onClick(view);
            return;
        }
        switch (view.getId()) {
            case R.id.button_add: {
                setCurrent(this.currentVal + 1);
                break;
            }
            case R.id.button_sub: {
                setCurrent(this.currentVal - 1);
                break;
            }
        }
    }

    public OnClickListener mReplaceClickListener;

    public void replaceButtonListener(OnClickListener onClickListener) {
        this.mReplaceClickListener = onClickListener;
    }

    public int maxDefaultNum = Integer.MAX_VALUE;
    /**
     * A new maximum below the minimum is not stored. With currentVal 5, setMaxNum(3) stores 3,
     * lowers the value to 3, rewrites the field, notifies the listener, and greys out plus.
     */
    public void setMaxNum(int maxNum) {
        if (maxNum >= this.minDefaultNum) {
            this.maxDefaultNum = maxNum;
        }
        if (this.currentVal > maxNum) {
            this.currentVal = maxNum;
            setCurrent(this.currentVal);
        }
        enableOrDisableView(this.btnSub, this.currentVal > this.minDefaultNum);
        enableOrDisableView(this.btnAdd, this.currentVal < this.maxDefaultNum);
    }

    public int minDefaultNum = 1;
    /**
     * Like setMaxNum in reverse: the minimum is only stored if it does not exceed the maximum, and
     * currentVal is raised to it when below.
     */
    public void setMinNum(int minNum) {
        if (minNum <= this.maxDefaultNum) {
            this.minDefaultNum = minNum;
        }
        if (this.currentVal < this.minDefaultNum) {
            this.currentVal = this.minDefaultNum;
            setCurrent(this.currentVal);
        }
        enableOrDisableView(this.btnSub, this.currentVal > this.minDefaultNum);
        enableOrDisableView(this.btnAdd, this.currentVal < this.maxDefaultNum);
    }

    /**
     * Enabled buttons lose their background; disabled ones are filled with the gray defaultColor.
     */
    private void enableOrDisableView(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (enabled) {
            view.setBackground(null);
        } else {
            view.setBackgroundColor(this.defaultColor);
        }
    }

    public void setOnNumberChangeListener(String eventId, OnNumberChangeListener onNumberChangeListener) {
        this.eventId = eventId;
        this.mOnNumberChangeListener = onNumberChangeListener;
    }
    /**
     * An out-of-range value is ignored, but the field is still rewritten with the unchanged value.
     * TextView.setText notifies watchers each time, so the listener is still called. Pressing plus
     * at the maximum therefore reports the same number again.
     */
    public void setCurrent(int current) {
        if (current >= this.minDefaultNum && current <= this.maxDefaultNum) {
            this.currentVal = current;
        }
        EditText editText = this.mNumText;
        StringBuilder sb = new StringBuilder();
        sb.append(this.currentVal);
        sb.append("");
        editText.setText(sb.toString());
        // Places the cursor after the last digit.
        this.mNumText.setSelection(this.mNumText.length());
    }
}
