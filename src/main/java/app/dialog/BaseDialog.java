package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

/**
 * Base of the app's layout dialogs. {@link #setupLayout()} runs from the constructor and inflates
 * the subclass layout through {@link #inflateLayout(int)}; {@link #bindViews(View)} then runs once,
 * right away if the subclass can bind during construction, otherwise on the first {@link #show()}
 * (a subclass's own fields are not yet set while this constructor runs).
 *
 * @param <T> the data the dialog shows
 */
public abstract class BaseDialog<T> {
    public Activity activity;
    public View.OnClickListener listener;
    public View rootView;
    public Dialog dialog;
    public boolean viewsBound;

    public BaseDialog(Activity activity) {
        this(activity, null);
    }

    public BaseDialog(Activity activity, View.OnClickListener listener) {
        this.activity = activity;
        this.listener = listener;
        setupLayout();
    }

    /**
     * Creates the window; subclasses call super and then {@link #inflateLayout(int)}.
     */
    public void setupLayout() {
        createDialog();
    }

    public final void createDialog() {
        if (dialog == null) {
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

    public void inflateLayout(@LayoutRes int layoutId) {
        createDialog();
        rootView = LayoutInflater.from(activity).inflate(layoutId, null);
        dialog.setContentView(rootView);
        viewsBound = false;
        try {
            bindViews(rootView);
            viewsBound = true;
        } catch (NullPointerException e) {
            // The subclass reads its own fields while binding, and they are set only after this
            // constructor returns: binding runs again on show().
        }
    }

    public abstract void bindViews(View v);

    public View findViewById(int id) {
        return rootView == null ? null : rootView.findViewById(id);
    }

    public void show() {
        if (!viewsBound && rootView != null) {
            bindViews(rootView);
            viewsBound = true;
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
    }

    public void setDissMissListerner(DialogInterface.OnDismissListener dismissListener) {
        dialog.setOnDismissListener(dismissListener);
    }
}
