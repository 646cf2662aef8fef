/*
 * Base for list adapters that keep their rows in one List and leave only building the row view to
 * subclasses. The adding, removing and replacing methods set dataCount to the list size after a
 * change and call notifyDataSetChanged so the bound list redraws. getItem checks its bounds and
 * returns null outside the list, and the SectionIndexer methods report no sections.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.List;

public abstract class DataListAdapter<T> extends BaseAdapter implements SectionIndexer {

    /**
     * Null until the first addData or setData, and set back to null by clear.
     */
    public List<T> dataList;
    /**
     * Cached list size, used by delData and setData(int, T) to range-check positions.
     */
    public int dataCount;

    public List<T> getData() {
        return dataList;
    }

    @Override
    public int getCount() {
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public T getItem(int position) {
        T t = null;
        if (position >= 0 && dataList != null && position < dataList.size()) {
            t = dataList.get(position);
        }
        return t;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);

    //有新的数据插入
    public void addData(List<T> data) {
        if (dataList == null) {
            // Initial capacity matches the incoming batch, e.g. 20 for a list of 20 items, or 8
            // when data is null.
            dataList = new ArrayList<T>(data == null ? 8 : data.size());
        }
        if (data != null) {
            dataList.addAll(data);
        }
        dataCount = dataList == null ? 0 : dataList.size();
        this.notifyDataSetChanged();
    }

    //有新的数据插入
    public void addData(T data) {
        if (dataList == null) {
            dataList = new ArrayList<T>();
        }
        if (data != null) {
            dataList.add(data);
        }
        dataCount = dataList == null ? 0 : dataList.size();
        this.notifyDataSetChanged();
    }

    public T delData(int position) {
        T t = null;
        if (position >= 0) {
            // The cached count is refreshed from the list before a position is rejected; with 3
            // items, position 3 returns null and no redraw happens.
            if (position >= dataCount) {
                dataCount = dataList == null ? 0 : dataList.size();
                if (position >= dataCount) {
                    return null;
                }
            }
            if (dataList != null) {
                t = dataList.remove(position);
                dataCount = dataList.size();
            } else {
                dataCount = 0;
            }

            this.notifyDataSetChanged();
        }
        return t;
    }

    public void setData(List<T> data) {
        if (dataList == null) {
            dataList = new ArrayList<T>(data == null ? 8 : data.size());
        }
        // The existing list object is cleared and refilled rather than replaced.
        dataList.clear();
        if (data != null) {
            dataList.addAll(data);
        }
        dataCount = dataList == null ? 0 : dataList.size();
        this.notifyDataSetChanged();
    }

    public void setData(int position, T data) {
        // Replaces in place only below the cached count; otherwise nothing changes and no redraw
        // happens.
        if (dataList != null && dataCount > position) {
            dataList.set(position, data);
            this.notifyDataSetChanged();
        }
    }

    //清空所有旧数据
    public void clear() {
        // Drops the list instead of emptying it, so the next add or set creates a new one.
        dataList = null;
        dataCount = 0;
        this.notifyDataSetChanged();
    }


    @Override
    public Object[] getSections() {
        // No sections are offered, and both lookups below map every input to 0.
        return null;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

}
