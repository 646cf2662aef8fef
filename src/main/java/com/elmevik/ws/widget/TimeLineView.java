/*
 * Draws steps as evenly spaced circles on one horizontal line, with each name centred below.
 * setData replaces the step list, and setCurrentPosition sets the reached step and its state.
 * onDraw colours every circle and connecting segment from these two values. The height is set by
 * the text size, not by the number of steps.
 */
package com.elmevik.ws.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 时间轴: a row of steps joined by a line, each with its name under it. Steps up to the current
 * one are marked done; the current one is drawn as refused when its state is 0.
 */
public class TimeLineView extends View {

    public static final int DONE_COLOR = 0xFFFF6600;
    public static final int TODO_COLOR = 0xFFCCCCCC;
    public static final int REFUSED_COLOR = 0xFFE53935;

    public List<String> steps = new ArrayList<>();
    /**
     * -1 means no step has been reached, so everything is drawn as not done.
     */
    public int currentPosition = -1;
    public int currentState = 1;
    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public TimeLineView(Context context) {
        this(context, null);
    }

    public TimeLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        linePaint.setStrokeWidth(2 * density);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** The step names, first to last (null shows none). */
    public void setData(List<String> steps) {
        // The list is copied, so later changes to the caller's list don't alter what is drawn.
        this.steps = steps == null ? new ArrayList<String>() : new ArrayList<>(steps);
        requestLayout();
        invalidate();
    }

    /**
     * Marks steps 0..position done; state 0 draws the step at position as refused, any other
     * value as done.
     */
    public void setCurrentPosition(int position, int state) {
        this.currentPosition = position;
        this.currentState = state;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // 40dp for the circles and gap, plus one line of text and the padding; resolveSize lets an
        // exact height win and an at-most limit cap it.
        int wanted = (int) (dp(40) - textPaint.ascent() + textPaint.descent()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = steps.size();
        if (count == 0) {
            return;
        }
        float left = getPaddingLeft();
        // Each step gets an equal cell: 400 px with 4 steps gives centres at 50, 150, 250 and 350.
        float cell = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        float lineY = getPaddingTop() + dp(14);
        float radius = dp(6);
        for (int i = 0; i < count; i++) {
            float cx = left + cell * i + cell / 2;
            if (i + 1 < count) {
                // A segment counts as done when the step it leads to is done; with currentPosition
                // 2, the segments into steps 1 and 2 use DONE_COLOR.
                linePaint.setColor(i + 1 <= currentPosition ? DONE_COLOR : TODO_COLOR);
                // Drawn before the next circle, so that circle covers the segment's end.
                canvas.drawLine(cx, lineY, cx + cell, lineY, linePaint);
            }
            int color = i <= currentPosition ? DONE_COLOR : TODO_COLOR;
            if (i == currentPosition && currentState == 0) {
                color = REFUSED_COLOR;
            }
            linePaint.setColor(color);
            // The current step's circle is 1.4 times the normal radius.
            canvas.drawCircle(cx, lineY, i == currentPosition ? radius * 1.4f : radius, linePaint);
            textPaint.setColor(i == currentPosition ? color : 0xFF666666);
            String name = steps.get(i) == null ? "" : steps.get(i);
            // Names wider than the cell minus 4dp are cut with an ellipsis, so neighbouring labels
            // don't overlap.
            CharSequence shown = TextUtils.ellipsize(name, textPaint, cell - dp(4), TextUtils.TruncateAt.END);
            canvas.drawText(shown, 0, shown.length(), cx, lineY + dp(26) - textPaint.ascent() / 2, textPaint);
        }
    }
}
