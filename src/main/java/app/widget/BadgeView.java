package app.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.xutils.common.util.DensityUtil;

/**
 * 角标: a small red count shown over the top right corner of a target view. A count of 0 or
 * less, or an empty or "0" text, hides it.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setGravity(Gravity.CENTER);
        int padding = DensityUtil.dip2px(4);
        setPadding(padding, 0, padding, 0);
        setMinWidth(DensityUtil.dip2px(16));
        setMinHeight(DensityUtil.dip2px(16));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(DensityUtil.dip2px(8));
        setBackground(background);
        setVisibility(GONE);
    }

    /**
     * Puts the badge over the target: the target is moved into a FrameLayout that takes its
     * place (and layout params) in its parent, and the badge is added to that frame.
     */
    public void setTargetView(View target) {
        ViewParent badgeParent = getParent();
        if (badgeParent instanceof ViewGroup) {
            ((ViewGroup) badgeParent).removeView(this);
        }
        if (target == null) {
            return;
        }
        ViewParent parent = target.getParent();
        if (!(parent instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) parent;
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        if (group instanceof FrameLayout) {
            group.addView(this, badgeParams);
            return;
        }
        int index = group.indexOfChild(target);
        ViewGroup.LayoutParams targetParams = target.getLayoutParams();
        group.removeView(target);
        FrameLayout frame = new FrameLayout(getContext());
        frame.setClipChildren(false);
        group.addView(frame, index, targetParams);
        frame.addView(target, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        frame.addView(this, badgeParams);
    }

    public void setBadgeCount(int count) {
        setBadgeCount(count > 0 ? String.valueOf(count) : null);
    }

    public void setBadgeCount(String count) {
        if (TextUtils.isEmpty(count) || "0".equals(count)) {
            setText(null);
            setVisibility(GONE);
        } else {
            setText(count);
            setVisibility(VISIBLE);
        }
    }
}
