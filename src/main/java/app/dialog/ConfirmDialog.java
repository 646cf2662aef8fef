package app.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.xutils.common.util.DensityUtil;

/**
 * Confirm / cancel dialog. Without a layout the view is built in code: title, message, optional
 * image, then the cancel and confirm buttons. With a layout, the layout's views with the framework
 * ids android:id/title, android:id/message, android:id/icon, android:id/button1 (confirm) and
 * android:id/button2 (cancel) are filled and wired, and every other view with an id reports its
 * clicks to the listener given to {@link #setClickListener}.
 */
public class ConfirmDialog extends DialogFragment implements View.OnClickListener {

    public interface ConfirmListener {
        void onConfirm();
    }

    public interface CancelListener {
        void onCancel();
    }

    public int layoutId;
    public String titleText;
    public String message;
    public String confirmText;
    public String cancelText;
    public Bitmap image;
    public boolean titleVisible = true;
    public boolean singleButton;
    public boolean canceledOnTouchOutside = true;

    public ConfirmListener confirmListener;
    public CancelListener cancelListener;
    public View.OnClickListener clickListener;

    public TextView titleView;
    public TextView messageView;
    public ImageView imageView;
    public TextView confirmButton;
    public TextView cancelButton;

    public ConfirmDialog() {
    }

    public ConfirmDialog(@LayoutRes int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout, texts and listeners are not saved, so a dialog that the system restores closes.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root;
        if (layoutId != 0) {
            root = inflater.inflate(layoutId, container, false);
            titleView = (TextView) root.findViewById(android.R.id.title);
            messageView = (TextView) root.findViewById(android.R.id.message);
            imageView = (ImageView) root.findViewById(android.R.id.icon);
            confirmButton = (TextView) root.findViewById(android.R.id.button1);
            cancelButton = (TextView) root.findViewById(android.R.id.button2);
            wireClicks(root);
        } else {
            root = buildView();
        }
        bindTexts();
        if (confirmButton != null) {
            confirmButton.setOnClickListener(this);
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(this);
        }
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(DensityUtil.dip2px(280), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public final View buildView() {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(DensityUtil.dip2px(12));
        root.setBackground(bg);

        LinearLayout body = new LinearLayout(getContext());
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        body.setPadding(DensityUtil.dip2px(16), DensityUtil.dip2px(20), DensityUtil.dip2px(16), DensityUtil.dip2px(16));

        titleView = newText(17, 0xFF333333);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        body.addView(titleView);

        messageView = newText(15, 0xFF666666);
        messageView.setPadding(0, DensityUtil.dip2px(8), 0, 0);
        body.addView(messageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        imageView = new ImageView(getContext());
        imageView.setAdjustViewBounds(true);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(DensityUtil.dip2px(200), DensityUtil.dip2px(200));
        imageParams.topMargin = DensityUtil.dip2px(12);
        body.addView(imageView, imageParams);
        root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        View line = new View(getContext());
        line.setBackgroundColor(0xFFDDDDDD);
        root.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        cancelButton = newText(17, 0xFF007AFF);
        cancelButton.setId(android.R.id.button2);
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, DensityUtil.dip2px(48), 1f));
        View divider = new View(getContext());
        divider.setBackgroundColor(0xFFDDDDDD);
        divider.setVisibility(singleButton ? View.GONE : View.VISIBLE);
        buttons.addView(divider, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
        confirmButton = newText(17, 0xFF007AFF);
        confirmButton.setId(android.R.id.button1);
        confirmButton.setTypeface(Typeface.DEFAULT_BOLD);
        buttons.addView(confirmButton, new LinearLayout.LayoutParams(0, DensityUtil.dip2px(48), 1f));
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    public final TextView newText(int sizeSp, int color) {
        TextView view = new TextView(getContext());
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /**
     * Sends clicks on the layout's own id'd views (not the framework ids bound above) to the click
     * listener.
     */
    public final void wireClicks(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                wireClicks(group.getChildAt(i));
            }
        } else if (view.getId() != View.NO_ID && view != titleView && view != messageView
                && view != imageView && view != confirmButton && view != cancelButton) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(v);
                    }
                }
            });
        }
    }

    public final void bindTexts() {
        if (titleView != null) {
            titleView.setText(titleText);
            titleView.setVisibility(titleVisible && !TextUtils.isEmpty(titleText) ? View.VISIBLE : View.GONE);
        }
        if (messageView != null) {
            messageView.setText(message);
            messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        }
        if (imageView != null) {
            imageView.setImageBitmap(image);
            imageView.setVisibility(image == null ? View.GONE : View.VISIBLE);
        }
        if (confirmButton != null) {
            confirmButton.setText(confirmText != null ? confirmText : getString(android.R.string.ok));
        }
        if (cancelButton != null) {
            cancelButton.setText(cancelText != null ? cancelText : getString(android.R.string.cancel));
            cancelButton.setVisibility(singleButton ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == confirmButton) {
            dismissAllowingStateLoss();
            if (confirmListener != null) {
                confirmListener.onConfirm();
            }
        } else if (v == cancelButton) {
            dismissAllowingStateLoss();
            if (cancelListener != null) {
                cancelListener.onCancel();
            }
        }
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setTitleVisible(boolean titleVisible) {
        this.titleVisible = titleVisible;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public void setSingleButton(boolean singleButton) {
        this.singleButton = singleButton;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Whether back closes the dialog.
     */
    public void setDialogCancelable(boolean cancelable) {
        setCancelable(cancelable);
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        this.canceledOnTouchOutside = cancel;
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(cancel);
        }
    }
}
