/*
 * Shows a list of items as text labels in a column inside a dialog and reports the chosen position
 * and item to the listener when OK is pressed. The constructors copy the items. makeContentView
 * builds the column from them, starting at selectedIndex. onSubmit reads the column's choice back
 * into selectedIndex.
 */
package app.picker;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.dialog.DialogBuilder;

/**
 * Bottom picker over a list: each item is shown by its toString(), OK reports the chosen position
 * and item to the listener.
 *
 * @param <T> the item type
 */
public class PickerDialog<T> extends DialogBuilder {

    /**
     * Gets the position in items together with the item found there.
     */
    public interface OnItemPickListener<T> {
        void onItemPicked(int index, T item);
    }

    /**
     * The dialog's own copy, so later changes to the caller's list or array do not reach it.
     */
    public List<T> items = new ArrayList<>();
    /**
     * Start position given to the column, and overwritten with the picked position on OK.
     */
    public int selectedIndex;
    public int visibleCount = 5;
    public OnItemPickListener<T> onItemPickListener;
    public Column column;

    public PickerDialog(Activity activity, List<T> items) {
        super(activity);
        if (items != null) {
            // A null list leaves the picker empty.
            this.items.addAll(items);
        }
    }

    public PickerDialog(Activity activity, T[] items) {
        this(activity, items == null ? null : Arrays.asList(items));
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setVisibleCount(int visibleCount) {
        this.visibleCount = visibleCount;
    }

    public void setOnItemPickListener(OnItemPickListener<T> onItemPickListener) {
        this.onItemPickListener = onItemPickListener;
    }

    @Override
    public View makeContentView() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // At least one visible row, so a count of 0 or less becomes 1.
        column = new Column(Math.max(1, visibleCount));
        List<String> labels = new ArrayList<>();
        for (T item : items) {
            // String.valueOf turns a null item into the label "null".
            labels.add(String.valueOf(item));
        }
        column.setLabels(labels, selectedIndex);
        layout.addView(column.listView);
        return layout;
    }

    @Override
    public void onSubmit() {
        // onSubmit reads the column made by makeContentView, so it must run after it. A negative
        // choice means nothing is picked, and the listener is not called.
        if (column.selected < 0) {
            return;
        }
        selectedIndex = column.selected;
        if (onItemPickListener != null) {
            onItemPickListener.onItemPicked(selectedIndex, items.get(selectedIndex));
        }
    }
}
