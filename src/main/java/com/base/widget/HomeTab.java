/*
 * A navigation-bar tab that inflates a vertical or horizontal child layout into itself, then fills
 * its icon and label from styled attributes and can show a red dot. The constructor must finish
 * inflation before anything else, because the other methods use the child views it finds. The dot
 * is made visible at once, but its position waits for the next layout pass, when the tab's width
 * is known. Activation state is passed to the icon and label so that their activated-state
 * resources switch along with the tab.
 */
package com.base.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmevik.ws.myapp.R;

import app.ui2.StyleableIds;

/**
 * 导航栏标签自定义View
 */
public class HomeTab extends LinearLayout {

    /**
     * The icon and label are looked up in both layouts, but the red dot only in the vertical one,
     * so on horizontal tabs ivRedPoint stays null and the red-dot methods do nothing.
     */
    public ImageView iconIV;
    public TextView nameTV;
    public ImageView ivRedPoint;

    public HomeTab(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The two-argument constructor delegates here with defStyle 0. LinearLayout's constructor has
     * already read android:orientation from attrs, so getOrientation below picks the layout
     * matching the XML.
     */
    public HomeTab(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        //获取自定义属性
        TypedArray ta = context.obtainStyledAttributes(attrs, StyleableIds.attrsSecondary);

        if (null != ta) {
            //引入布局
            if (getOrientation() == LinearLayout.VERTICAL) {
                View homeTabLL = LayoutInflater.from(context).inflate(R.layout.layout_home_tab, this);
                iconIV = (ImageView) homeTabLL.findViewById(R.id.iv_icon);
                nameTV = (TextView) homeTabLL.findViewById(R.id.tv_name);
                ivRedPoint = (ImageView) homeTabLL.findViewById(R.id.iv_red_point);
            } else {
                View homeTabLL = LayoutInflater.from(context).inflate(R.layout.layout_tab_horizontal, this);
                iconIV = (ImageView) homeTabLL.findViewById(R.id.iv_icon);
                nameTV = (TextView) homeTabLL.findViewById(R.id.tv_name);
            }
            //设置图片
            Drawable iconDrawable = ta.getDrawable(0);
            // Attribute index 0 supplies the icon; when it is absent the icon view is set to GONE
            // instead of being left empty.
            if (null != iconIV) {
                if (null != iconDrawable) {
                    iconIV.setImageDrawable(iconDrawable);
                } else {
                    iconIV.setVisibility(GONE);
                }
            }
            //设置红点提示
            boolean isShowTip = ta.getBoolean(4, false);
            // Attribute index 4 defaults to false; this runs after inflation, so ivRedPoint is
            // already resolved when showRedPoint checks it.
            if (isShowTip) {
                showRedPoint();
            }
            //设置文字
            String textName = ta.getString(3);
            if (null != nameTV && null != textName) {
                nameTV.setText(textName);
            }
            //释放资源
            ta.recycle();
        }
    }

    public void hideRedPoint() {
        if (ivRedPoint != null) {
            ivRedPoint.setVisibility(View.GONE);
        }
    }

    public void showRedPoint() {
        if (ivRedPoint == null) {
            return;
        }
        ivRedPoint.setVisibility(View.VISIBLE);

        // The listener removes itself first, so it runs once per call. The margin is 40% of the
        // tab's measured width, for example 200 px gives a rightMargin of 80. The margin is only
        // set when the dot sits in a RelativeLayout.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int width = getMeasuredWidth();

                ViewGroup.LayoutParams params = ivRedPoint.getLayoutParams();
                if (params instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams redPointParams = (RelativeLayout.LayoutParams) params;
                    redPointParams.rightMargin = (int) (width * 0.4f);
                    ivRedPoint.setLayoutParams(redPointParams);
                }
            }
        });
    }

    /**
     * Forwarding keeps the icon and label in step with the tab's own activated state.
     */
    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);

        if (iconIV != null) {
            iconIV.setActivated(activated);
        }

        if (nameTV != null) {
            nameTV.setActivated(activated);
        }
    }
}
