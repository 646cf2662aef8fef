/*
 * Puts an indeterminate spinner, centred in a full-size RelativeLayout, over the activity's root
 * view and starts it hidden. show() makes it visible and sets FLAG_NOT_TOUCHABLE, so the window
 * stops taking touches; hide() reverses both. isVisible tracks only show() and hide().
 */
package com.alvolor;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class TranslateProgressBar {
    public ProgressBar mProgressBar;
    public Context mContext;
    public boolean isVisible = false;

    /**
     * The context is cast to Activity, so any other context throws ClassCastException. The overlay
     * is added once, at construction, and never removed.
     */
    public TranslateProgressBar(Context context) {
        this.mContext = context;
        Activity activity = (Activity) context;
        ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLargeInverse);
        mProgressBar.setIndeterminate(true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        RelativeLayout rl = new RelativeLayout(context);
        rl.setGravity(Gravity.CENTER);
        rl.addView(mProgressBar);
        rootView.addView(rl, params);
        hide();
    }

    public void show() {
        mProgressBar.setVisibility(View.VISIBLE);
        isVisible = true;
        ((Activity) mContext).getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    public void hide() {
        mProgressBar.setVisibility(View.GONE);
        isVisible = false;
        ((Activity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    public boolean isVisible() {
        return isVisible;
    }

    /**
     * With click true, touches keep working. This overload leaves isVisible unchanged, so
     * isVisible() can report false while the spinner shows.
     */
    public void show(boolean click) {
        mProgressBar.setVisibility(View.VISIBLE);
        if (!click)
            ((Activity) mContext).getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
}
