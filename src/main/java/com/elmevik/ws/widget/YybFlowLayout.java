/*
 * Builds one clickable child per card and places the children in rows that wrap at the available
 * width. setData inflates the children and links each click to the listener with its list index.
 * onMeasure and onLayout then walk the same children with the same wrapping rule and the shared
 * spacing. Their rows therefore agree as long as spacing and the children's measured sizes stay
 * the same between the two passes. Children that are GONE take no room in either pass.
 */
package com.elmevik.ws.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import app.model.CardInfo;

/**
 * 流式布局: lays its children out left to right, wrapping to a new row when a row is full. The
 * children are made from a list of cards (one chip per card number); a tap reports the index.
 */
public class YybFlowLayout extends ViewGroup {

    public interface OnChildClickListener {
        void onChildClick(int position);
    }

    /**
     * Read when a tap happens, not captured in setData, so a listener set after the children exist
     * still gets taps; null means taps are ignored.
     */
    public OnChildClickListener onChildClickListener;
    /**
     * Gap in pixels both between chips in a row and between rows; it defaults to 8dp, e.g. 16px at
     * density 2.
     */
    public int spacing;

    public YybFlowLayout(Context context) {
        this(context, null);
    }

    public YybFlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YybFlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        spacing = (int) (8 * getResources().getDisplayMetrics().density);
    }

    public void setOnChildClickLister(OnChildClickListener listener) {
        this.onChildClickListener = listener;
    }

    /**
     * One child per card, inflated from itemLayout; a TextView item (or its first TextView with
     * id text1) shows the card number.
     */
    public void setData(List<CardInfo> cards, int itemLayout) {
        // Old chips go first, so a null list leaves the layout empty instead of showing stale
        // cards.
        removeAllViews();
        if (cards == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < cards.size(); i++) {
            // Copied to a final local so each click handler reports its own index; position 2 is
            // the third card.
            final int position = i;
            View child = inflater.inflate(itemLayout, this, false);
            // If the item layout is neither a TextView nor holds one with id text1, the chip is
            // still added, just without text.
            TextView textView = child instanceof TextView ? (TextView) child
                    : (TextView) child.findViewById(android.R.id.text1);
            if (textView != null && cards.get(i) != null) {
                textView.setText(cards.get(i).getSimId());
            }
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onChildClickListener != null) {
                        onChildClickListener.onChildClick(position);
                    }
                }
            });
            addView(child);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Room for content inside the padding; with an UNSPECIFIED spec there is no limit, so all
        // chips stay on one row.
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            maxWidth = Integer.MAX_VALUE;
        }
        int x = 0;
        int rowHeight = 0;
        int height = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // A chip wraps only when its row already holds one (x > 0), so a chip wider than
            // maxWidth still gets a row of its own. Example: maxWidth 300, spacing 16, chips 120
            // wide: x goes 0, 136, 272; the third would end at 392 > 300, so it starts row two.
            if (x > 0 && x + w > maxWidth) {
                height += rowHeight + spacing;
                x = 0;
                rowHeight = 0;
            }
            x += w + spacing;
            // x carries a trailing spacing after each chip, which is taken off here so the widest
            // row is measured without it.
            widest = Math.max(widest, x - spacing);
            rowHeight = Math.max(rowHeight, h);
        }
        // The last row is added here because the loop adds a row's height only when the next row
        // starts; with no visible chips the height is just the padding.
        height += rowHeight + getPaddingTop() + getPaddingBottom();
        // With an EXACTLY spec the given width is kept; otherwise the widest row plus padding is
        // asked for and resolveSize caps it for AT_MOST.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(widthMeasureSpec) : widest + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Right edge in the view's own coordinates; the wrap test below matches onMeasure's,
        // shifted by the left padding, so the rows line up with the measured height.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + w > maxRight) {
                y += rowHeight + spacing;
                x = getPaddingLeft();
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + spacing;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
