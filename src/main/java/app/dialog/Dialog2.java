/*
 * Builds a dialog entirely in code from texts and button labels, in one of three layouts, and
 * reports button taps by position. The constructor stores its arguments and then calls initViews
 * once. initViews creates the Dialog, a white rounded card holding a header (title, message and a
 * container for extra views) and the buttons, and sizes the window. The public fields are not read
 * again for layout, so changing them later does not change the views. newButton wires each button
 * to dismiss and then call the listener with its position, while show, dismiss, setMsgSpannable
 * and addExtView act on the views initViews built.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.xutils.common.util.DensityUtil;

/**
 * Alert or action-sheet dialog built in code: an optional title and message, optional extra views,
 * then the buttons. The cancel button reports -1 to the listener; the destructive buttons and then
 * the other buttons are numbered from 0.
 */
public class Dialog2 {

    /**
     * ActionSheet sits at the bottom at full width with the cancel button in its own card; Alert
     * and AlertLeft are centred 280dp cards that differ only in the message's alignment, start for
     * AlertLeft and centred otherwise.
     */
    public enum DialogStyle {
        ActionSheet, Alert, AlertLeft
    }

    /**
     * Receives taps on the links of a message made clickable by {@link #setMsgSpannable}: the URL for
     * a web address, an empty text for a 《title》 link, and the link's position among the links.
     */
    public interface OnMessageClickListener {
        void onMessageClick(String fullText, int index);
    }

    /**
     * Kept apart from the 0-based numbers that every other button gets.
     */
    public static final int CANCEL_POSITION = -1;

    public static final int COLOR_BUTTON = 0xFF007AFF;
    public static final int COLOR_DESTRUCTIVE = 0xFFFF3B30;
    public static final int COLOR_TITLE = 0xFF333333;
    public static final int COLOR_MESSAGE = 0xFF666666;
    public static final int COLOR_DIVIDER = 0xFFDDDDDD;

    public static final Pattern LINK_PATTERN = Pattern.compile("《[^》]*》|(https?://[\\w\\-.~:/?#@!$&'*+,;=%]+)");

    public String title;
    public String msg;
    public String cancel;
    /**
     * Destructive labels come first in the numbering: with destructive ["Delete"] and others
     * ["Save", "Share"], Delete is 0, Save 1, Share 2, and cancel is -1.
     */
    public List<String> destructive = new ArrayList<>();
    public List<String> others = new ArrayList<>();
    public Context context;
    public DialogStyle style;
    public DialogClickListener listener;
    /**
     * Read only when the dialog closes, by the Dialog's own dismiss listener, so it can still be
     * set after construction through setOnDismissListener.
     */
    public DismissListener dismissListener;

    public Dialog dialog;
    /**
     * Sits inside the header below the message; it is created even when title and message are
     * empty, so addExtView always has somewhere to add.
     */
    public LinearLayout extLayout;
    public TextView titleView;
    public TextView msgView;

    /**
     * Null destructive or others arrays leave the lists empty, and a null style falls back to
     * Alert. initViews runs last so it sees every field set here; listener may be null, in which
     * case taps only dismiss.
     */
    public Dialog2(String title, String msg, String cancel, String[] destructive, String[] others,
                   Context context, DialogStyle style, DialogClickListener listener) {
        this.title = title;
        this.msg = msg;
        this.cancel = cancel;
        if (destructive != null) {
            this.destructive.addAll(Arrays.asList(destructive));
        }
        if (others != null) {
            this.others.addAll(Arrays.asList(others));
        }
        this.context = context;
        this.style = style == null ? DialogStyle.Alert : style;
        this.listener = listener;
        initViews();
    }

    /**
     * Meant to run once per instance: each call creates a new Dialog and replaces dialog,
     * titleView, msgView and extLayout. The header is built first, then the buttons for the chosen
     * style, then the window attributes.
     */
    public final void initViews() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Forwards every close, by a button, the back key or an outside touch, to dismissListener,
        // passing this wrapper rather than the Dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (dismissListener != null) {
                    dismissListener.onDismiss(Dialog2.this);
                }
            }
        });

        boolean sheet = style == DialogStyle.ActionSheet;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout card = newCard();
        root.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        // Action sheets use a tighter 12dp top and bottom than the alert's 20dp top and 16dp
        // bottom.
        header.setPadding(DensityUtil.dip2px(16), DensityUtil.dip2px(sheet ? 12 : 20), DensityUtil.dip2px(16), DensityUtil.dip2px(sheet ? 12 : 16));
        boolean hasHeader = false;
        if (!TextUtils.isEmpty(title)) {
            // In a sheet the title is a small bold caption in the message colour; in an alert it
            // is the larger heading in the title colour.
            titleView = newText(title, sheet ? 13 : 17, sheet ? COLOR_MESSAGE : COLOR_TITLE);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setGravity(Gravity.CENTER);
            header.addView(titleView);
            hasHeader = true;
        }
        if (!TextUtils.isEmpty(msg)) {
            msgView = newText(msg, sheet ? 13 : 15, COLOR_MESSAGE);
            msgView.setGravity(style == DialogStyle.AlertLeft ? Gravity.START : Gravity.CENTER);
            // The 8dp gap is added only when a title sits above the message.
            if (titleView != null) {
                msgView.setPadding(0, DensityUtil.dip2px(8), 0, 0);
            }
            header.addView(msgView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            hasHeader = true;
        }
        extLayout = new LinearLayout(context);
        extLayout.setOrientation(LinearLayout.VERTICAL);
        header.addView(extLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        card.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // With neither title nor message the header drops to 8dp padding, which still frames any
        // views added later through addExtView.
        if (!hasHeader) {
            header.setPadding(DensityUtil.dip2px(16), DensityUtil.dip2px(8), DensityUtil.dip2px(16), DensityUtil.dip2px(8));
        }

        if (sheet) {
            // Without a header the first button skips its top divider, since nothing sits above it
            // to separate.
            boolean first = !hasHeader;
            for (int i = 0; i < destructive.size(); i++) {
                addSheetButton(card, destructive.get(i), i, COLOR_DESTRUCTIVE, first);
                first = false;
            }
            for (int i = 0; i < others.size(); i++) {
                // Other buttons continue numbering after the last destructive one.
                addSheetButton(card, others.get(i), destructive.size() + i, COLOR_BUTTON, first);
                first = false;
            }
            // The sheet's cancel button goes in a separate card 8dp below the main card instead of
            // joining the other buttons.
            if (cancel != null) {
                LinearLayout cancelCard = newCard();
                TextView cancelButton = newButton(cancel, CANCEL_POSITION, COLOR_BUTTON);
                cancelButton.setTypeface(Typeface.DEFAULT_BOLD);
                cancelCard.addView(cancelButton, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(56)));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = DensityUtil.dip2px(8);
                root.addView(cancelCard, lp);
            }
            root.setPadding(DensityUtil.dip2px(8), DensityUtil.dip2px(8), DensityUtil.dip2px(8), DensityUtil.dip2px(8));
        } else {
            // The shared row applies to exactly two buttons of any kind; one, three or more fall
            // through to the vertical list.
            int count = destructive.size() + others.size() + (cancel != null ? 1 : 0);
            if (count == 2) {
                // Two buttons share one row: cancel on the left.
                card.addView(newDivider(), new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1));
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                List<TextView> buttons = new ArrayList<>();
                // Cancel is added first so it lands on the left; without cancel, the two buttons
                // keep destructive-then-others order.
                if (cancel != null) {
                    TextView b = newButton(cancel, CANCEL_POSITION, COLOR_BUTTON);
                    buttons.add(b);
                }
                for (int i = 0; i < destructive.size(); i++) {
                    buttons.add(newButton(destructive.get(i), i, COLOR_DESTRUCTIVE));
                }
                for (int i = 0; i < others.size(); i++) {
                    TextView b = newButton(others.get(i), destructive.size() + i, COLOR_BUTTON);
                    b.setTypeface(Typeface.DEFAULT_BOLD);
                    buttons.add(b);
                }
                for (int i = 0; i < buttons.size(); i++) {
                    if (i > 0) {
                        row.addView(newDivider(), new LinearLayout.LayoutParams(1,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                    // Zero width with weight 1 makes the buttons split the row equally, with 1px
                    // dividers between them.
                    row.addView(buttons.get(i), new LinearLayout.LayoutParams(0, DensityUtil.dip2px(48), 1f));
                }
                card.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                // In the vertical list cancel comes last, after the destructive and other buttons,
                // and addAlertButton puts a divider above each one.
                for (int i = 0; i < destructive.size(); i++) {
                    addAlertButton(card, newButton(destructive.get(i), i, COLOR_DESTRUCTIVE));
                }
                for (int i = 0; i < others.size(); i++) {
                    addAlertButton(card, newButton(others.get(i), destructive.size() + i, COLOR_BUTTON));
                }
                if (cancel != null) {
                    TextView b = newButton(cancel, CANCEL_POSITION, COLOR_BUTTON);
                    b.setTypeface(Typeface.DEFAULT_BOLD);
                    addAlertButton(card, b);
                }
            }
        }

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the card's rounded corners show instead of the
            // default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            // Sheets span the screen width at the bottom; alerts are a fixed 280dp wide and
            // centred.
            if (sheet) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.gravity = Gravity.BOTTOM;
            } else {
                params.width = DensityUtil.dip2px(280);
                params.gravity = Gravity.CENTER;
            }
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
    }

    /**
     * White with 12dp corners; used for the main card and for the sheet's separate cancel card.
     */
    public final LinearLayout newCard() {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(DensityUtil.dip2px(12));
        card.setBackground(bg);
        return card;
    }

    public final TextView newText(String text, int sizeSp, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        return view;
    }

    public final View newDivider() {
        View line = new View(context);
        line.setBackgroundColor(COLOR_DIVIDER);
        return line;
    }

    /**
     * position is captured per button and passed unchanged to the listener. Buttons stay on one
     * line and are cut with an ellipsis at the end, so long labels never wrap.
     */
    public final TextView newButton(String text, final int position, int color) {
        TextView button = newText(text, 17, color);
        button.setGravity(Gravity.CENTER);
        button.setPadding(DensityUtil.dip2px(8), 0, DensityUtil.dip2px(8), 0);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setClickable(true);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal comes before the listener call, so every tap closes the dialog whether
                // or not a listener is set.
                dismiss();
                if (listener != null) {
                    listener.onClick(Dialog2.this, position);
                }
            }
        });
        return button;
    }

    public final void addAlertButton(LinearLayout card, TextView button) {
        card.addView(newDivider(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        card.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(48)));
    }

    public final void addSheetButton(LinearLayout card, String text, int position, int color, boolean first) {
        if (!first) {
            card.addView(newDivider(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        card.addView(newButton(text, position, color),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(56)));
    }

    /**
     * The isShowing check makes a second call do nothing.
     */
    public void show() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Closes through the same guarded call as dismiss.
     */
    public void dismissImmediately() {
        dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * One flag controls both the back key and touches outside the window.
     */
    public Dialog2 setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        return this;
    }

    public Dialog2 setOnDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }

    /**
     * Views are appended to extLayout in call order, between the message and the buttons, at full
     * width.
     */
    public Dialog2 addExtView(View view) {
        extLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    /**
     * Makes the message's links clickable: web addresses and 《titles》, reported in text order.
     */
    public Dialog2 setMsgSpannable(final OnMessageClickListener clickListener) {
        // Returns at once unless a non-empty message was given at construction, because msgView
        // only exists then.
        if (msgView == null || TextUtils.isEmpty(msg)) {
            return this;
        }
        SpannableString text = new SpannableString(msg);
        Matcher matcher = LINK_PATTERN.matcher(msg);
        int index = 0;
        while (matcher.find()) {
            final int linkIndex = index++;
            // A 《...》 match reports an empty text and a web address reports the address itself;
            // linkIndex counts matches of both kinds from 0 in text order.
            final String url = matcher.group(1) == null ? "" : matcher.group(1);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (clickListener != null) {
                        clickListener.onMessageClick(url, linkIndex);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Each link is drawn in COLOR_BUTTON with no underline.
                    ds.setColor(COLOR_BUTTON);
                    ds.setUnderlineText(false);
                }
            }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        msgView.setText(text);
        // LinkMovementMethod is what routes taps on the text to the ClickableSpans; the
        // transparent highlight colour hides the flash on tap.
        msgView.setMovementMethod(LinkMovementMethod.getInstance());
        msgView.setHighlightColor(Color.TRANSPARENT);
        return this;
    }
}
