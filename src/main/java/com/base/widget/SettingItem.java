/*
 * Builds one row of a settings list by inflating layout_setting_item into this RelativeLayout and
 * filling its icon, name, tip text, red dot, arrow and divider from XML attributes. The
 * constructor reads StyleableIds.attrsSecondary by index once; after that, callers change the row
 * through the setters or the public view fields. Every view lookup is null-checked, so a layout
 * without one of these ids still inflates, and the matching attribute or setter is skipped.
 */
package com.base.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmevik.ws.myapp.R;

import app.ui2.StyleableIds;

public class SettingItem extends RelativeLayout {

    public TextView nameTV, tipText;
    public ImageView tipRedPoint, arrowIV;

    public SettingItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflating with this as the parent attaches the row's children directly to this layout,
        // so root is this view and the lookups below search its new children.
        View root = LayoutInflater.from(context).inflate(R.layout.layout_setting_item, this);
        ImageView iconIV = (ImageView) root.findViewById(R.id.iv_icon);
        nameTV = (TextView) root.findViewById(R.id.tv_name);
        tipRedPoint = (ImageView) root.findViewById(R.id.iv_tip);
        tipText = (TextView) root.findViewById(R.id.tv_tip);
        arrowIV = (ImageView) root.findViewById(R.id.iv_arrow);
        View lineView = root.findViewById(R.id.v_line);
        // Indexes used below are positions in StyleableIds.attrsSecondary: 0 is the icon drawable,
        // 3 the name, 4 the red dot, 1 and 7 the tip text, 2 the tip color, 5 the arrow and 6 the
        // divider.
        TypedArray array = context.obtainStyledAttributes(attrs, StyleableIds.attrsSecondary);
        if (array != null) {
            Drawable d = array.getDrawable(0);
            if (iconIV != null) {
                if (d != null) {
                    iconIV.setVisibility(View.VISIBLE);
                    iconIV.setImageDrawable(d);
                } else {
                    iconIV.setVisibility(View.GONE);
                }
            }
            // A missing name attribute leaves whatever text the layout gave tv_name.
            String t = array.getString(3);
            if (nameTV != null && t != null) nameTV.setText(t);
            boolean redPointVisible = array.getBoolean(4, false);
            if (tipRedPoint != null) tipRedPoint.setVisibility(redPointVisible ? VISIBLE : GONE);
            // Index 1 takes priority over index 7 for the tip; if both are empty or absent, the
            // tip is hidden.
            String s = array.getString(7);
            String st = array.getString(1);
            if (tipText != null) {
                if (!TextUtils.isEmpty(st)) {
                    tipText.setText(st);
                    tipText.setVisibility(VISIBLE);
                } else if (!TextUtils.isEmpty(s)) {
                    tipText.setText(s);
                    tipText.setVisibility(View.VISIBLE);
                } else {
                    tipText.setVisibility(View.GONE);
                }
                // A missing color attribute yields the -1 default, which leaves the layout's text
                // color untouched.
                int color = array.getColor(2, -1);
                if (color != -1) tipText.setTextColor(color);
            }
            // The arrow and the divider default to visible when their attributes are absent; the
            // red dot defaults to hidden.
            boolean v = array.getBoolean(5, true);
            if (arrowIV != null) arrowIV.setVisibility(v ? VISIBLE : GONE);
            boolean line = array.getBoolean(6, true);
            if (lineView != null) lineView.setVisibility(line ? View.VISIBLE : View.GONE);
            // Returns the TypedArray to the framework, so it must not be read after this.
            array.recycle();
        }
    }

    /**
     * Treats a non-positive id as no name and hides the label instead of passing it to setText.
     */
    public void setName(int name) {
        if (nameTV != null) {
            if (name <= 0) {
                nameTV.setVisibility(View.GONE);
            } else {
                nameTV.setText(name);
                nameTV.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Null or empty text hides the label rather than leaving a blank title.
     */
    public void setName(String name) {
        if (nameTV != null) {
            if (TextUtils.isEmpty(name)) {
                nameTV.setVisibility(View.GONE);
            } else {
                nameTV.setText(name);
                nameTV.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setRedPoint(boolean visible) {
        if (tipRedPoint != null) tipRedPoint.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setRightArrow(boolean visible) {
        if (arrowIV != null) arrowIV.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setTipText(String text) {
        if (tipText != null) {
            if (TextUtils.isEmpty(text)) {
                tipText.setVisibility(View.GONE);
            } else {
                tipText.setText(text);
                tipText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * As with setName(int), a non-positive resource id hides the tip instead of being resolved.
     */
    public void setTipText(int res) {
        if (tipText != null) {
            if (res <= 0) {
                tipText.setVisibility(View.GONE);
            } else {
                tipText.setText(res);
                tipText.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setTipTextColor(int color) {
        if (tipText != null) tipText.setTextColor(color);
    }

}
