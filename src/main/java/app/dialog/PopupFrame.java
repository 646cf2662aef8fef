package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Full-screen window that shows a content view at the bottom over a tinted backdrop; a tap on the
 * backdrop closes it.
 */
public class PopupFrame {

    /**
     * The tint behind the content: the colour, with its alpha scaled by {@code alpha}.
     */
    public static class Backdrop {
        public float alpha;
        public int color = Color.BLACK;

        public Backdrop(float alpha) {
            this.alpha = alpha;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public int toColor() {
            int a = (int) (Color.alpha(color) * alpha);
            return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
        }
    }

    public Activity activity;
    public Dialog dialog;
    public FrameLayout rootLayout;
    public Backdrop backdrop = new Backdrop(.5f);
    public int animationStyle;

    public PopupFrame(Activity activity) {
        this.activity = activity;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rootLayout = new FrameLayout(activity);
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        dialog.setContentView(rootLayout);
    }

    public void setContentView(View content) {
        rootLayout.removeAllViews();
        // Clicks inside the content must not reach the backdrop.
        content.setClickable(true);
        rootLayout.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void setBackdrop(Backdrop backdrop) {
        this.backdrop = backdrop;
    }

    public void setAnimationStyle(int animationStyle) {
        this.animationStyle = animationStyle;
    }

    public void show() {
        rootLayout.setBackgroundColor(backdrop != null ? backdrop.toColor() : Color.TRANSPARENT);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (animationStyle != 0) {
                window.setWindowAnimations(animationStyle);
            }
        }
        dialog.show();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
