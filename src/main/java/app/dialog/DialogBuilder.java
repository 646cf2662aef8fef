/*
 * Builds and shows a bottom popup made of a title bar (cancel text, title, OK text) over a content
 * view that a subclass supplies through makeContentView. When OK is tapped, the subclass's
 * onSubmit is called. show rebuilds the whole view tree from the current fields on each call and
 * hands it to the PopupFrame that the constructor created. Column is an inner adapter that draws
 * its rows with the builder's newText, text size and colours, for subclasses that build scrolling
 * lists of choices.
 */
package app.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.StringRes;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import org.xutils.common.util.DensityUtil;

/**
 * Bottom popup with a title bar (cancel, title, OK) above the content a subclass builds. The texts,
 * colours, size, backdrop and animation are set before {@link #show()} (see AppSettings.styleDialog).
 */
public abstract class DialogBuilder {
    public Activity activity;
    public PopupFrame popup;
    public CharSequence title;
    public CharSequence okText;
    public CharSequence cancelText;
    public int okColor = 0xFF007AFF;
    public int cancelColor = 0xFF007AFF;
    public int contentTextColor = 0xFF333333;
    public int itemTextColor = 0xFF999999;
    public int titleBarColor = 0xFFF5F5F5;
    /**
     * Size in sp for every text made by newText, used by the title bar and by column rows alike.
     */
    public int textSize = 16;

    /**
     * The OK and cancel texts start as the platform's standard strings; the popup is created here
     * once and reused by every show.
     */
    public DialogBuilder(Activity activity) {
        this.activity = activity;
        this.okText = activity.getString(android.R.string.ok);
        this.cancelText = activity.getString(android.R.string.cancel);
        this.popup = new PopupFrame(activity);
    }

    /**
     * The view shown under the title bar.
     */
    public abstract View makeContentView();

    /**
     * Called when OK is pressed, before the popup closes.
     */
    public abstract void onSubmit();

    public void show() {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout titleBar = new LinearLayout(activity);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setBackgroundColor(titleBarColor);

        // Cancel closes the popup without calling onSubmit.
        TextView cancelView = newText(cancelText, cancelColor);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        titleBar.addView(cancelView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        TextView titleView = newText(title, contentTextColor);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setSingleLine(true);
        // The title takes the width left between the two wrap-content texts and is kept to one
        // line.
        titleBar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        TextView okView = newText(okText, okColor);
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onSubmit runs first, while the popup is still showing, and only then does the
                // popup close.
                onSubmit();
                dismiss();
            }
        });
        titleBar.addView(okView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        root.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(48)));
        // makeContentView is called on every show, so the subclass builds a new content view each
        // time.
        root.addView(makeContentView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        popup.setContentView(root);
        popup.show();
    }

    /**
     * Centred text with 16dp side padding; textSize is read at call time, so rows made later pick
     * up a changed size.
     */
    public final TextView newText(CharSequence text, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        view.setGravity(Gravity.CENTER);
        view.setPadding(DensityUtil.dip2px(16), 0, DensityUtil.dip2px(16), 0);
        return view;
    }

    /**
     * One scrolling column of choices; the chosen row is shown bold in the content colour, the
     * others in the item colour. A tap chooses a row and runs {@code onChange}.
     */
    public class Column extends BaseAdapter {
        public List<String> labels = new ArrayList<>();
        public int selected;
        public ListView listView;
        public Runnable onChange;

        /**
         * The ListView is 44dp per visible row, matching the row height set in getView; zero width
         * with weight 1 lets several columns share a horizontal row equally.
         */
        public Column(int visibleCount) {
            listView = new ListView(activity);
            listView.setDividerHeight(0);
            listView.setAdapter(this);
            listView.setLayoutParams(new LinearLayout.LayoutParams(0, DensityUtil.dip2px(44) * visibleCount, 1f));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A tap updates selected, redraws the rows to move the highlight, then runs
                    // onChange if it is set.
                    selected = position;
                    notifyDataSetChanged();
                    if (onChange != null) {
                        onChange.run();
                    }
                }
            });
        }

        /**
         * Stores the given list itself and clamps selected into range: with 3 labels, 7 becomes 2
         * and -5 becomes 0, while an empty list gives -1 so no row is highlighted. onChange is not
         * run here.
         */
        public void setLabels(List<String> labels, int selected) {
            this.labels = labels;
            this.selected = labels.isEmpty() ? -1 : Math.max(0, Math.min(selected, labels.size() - 1));
            notifyDataSetChanged();
            if (this.selected >= 0) {
                // Scrolls the list so the chosen row is in view.
                listView.setSelection(this.selected);
            }
        }

        @Override
        public int getCount() {
            return labels.size();
        }

        @Override
        public String getItem(int position) {
            return labels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new TextView is made only when none is passed in, and each call
            // resets text, colour, typeface and background so a reused row never keeps another
            // row's highlight.
            TextView view = (TextView) convertView;
            if (view == null) {
                view = newText("", itemTextColor);
                view.setSingleLine(true);
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(44)));
            }
            view.setText(getItem(position));
            boolean chosen = position == selected;
            view.setTextColor(chosen ? contentTextColor : itemTextColor);
            view.setTypeface(chosen ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            view.setBackgroundColor(chosen ? 0xFFF0F0F0 : Color.TRANSPARENT);
            return view;
        }
    }

    public void dismiss() {
        popup.dismiss();
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void setTitle(@StringRes int titleRes) {
        this.title = activity.getString(titleRes);
    }

    public void setOkText(@StringRes int okRes) {
        this.okText = activity.getString(okRes);
    }

    public void setCancelText(@StringRes int cancelRes) {
        this.cancelText = activity.getString(cancelRes);
    }

    public void setOkColor(int okColor) {
        this.okColor = okColor;
    }

    public void setCancelColor(int cancelColor) {
        this.cancelColor = cancelColor;
    }

    public void setContentTextColor(int contentTextColor) {
        this.contentTextColor = contentTextColor;
    }

    public void setItemTextColor(int itemTextColor) {
        this.itemTextColor = itemTextColor;
    }

    public void setTitleBarColor(int titleBarColor) {
        this.titleBarColor = titleBarColor;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setBackdrop(PopupFrame.Backdrop backdrop) {
        // Passed straight to the popup, unlike the colour and text setters, which only store a
        // value for the next show.
        popup.setBackdrop(backdrop);
    }

    public void setAnimationStyle(int animationStyle) {
        popup.setAnimationStyle(animationStyle);
    }
}
