package com.elmevik.ws.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 下划线输入框: an EditText with no frame that draws a line under its text while the line is
 * set visible (the screen shows it while the field is being edited).
 */
public class UnderLineEditText extends EditText {

    public boolean visibleUnderLine;
    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public UnderLineEditText(Context context) {
        this(context, null);
    }

    public UnderLineEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public UnderLineEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackground(null);
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void setVisibleUnderLine(boolean visible) {
        this.visibleUnderLine = visible;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (visibleUnderLine) {
            linePaint.setColor(getCurrentTextColor());
            float y = getHeight() - getPaddingBottom() / 2f + getScrollY();
            canvas.drawLine(getPaddingLeft() + getScrollX(), y, getWidth() - getPaddingRight() + getScrollX(), y, linePaint);
        }
    }
}
