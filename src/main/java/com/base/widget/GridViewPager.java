/*
 * Splits one ListAdapter into pages of COLUMNS x ROWS (eight) grid cells and shows them in a
 * ViewPager. setAdapter registers dataObserver on the list adapter and installs gridPagerAdapter.
 * Whenever the list reports a change, the observer makes gridPagerAdapter rebuild every page and
 * asks for a new layout. Each page is a GridView whose PageAdapter reads a window of the list
 * starting at the page index times the page size; its clicks are forwarded to onItemClickListener.
 * When its height is not fixed, onMeasure sizes the pager to its tallest page.
 */
package com.base.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * 分页网格: shows the items of a list adapter as pages of a grid (ROWS x COLUMNS per page).
 * Item clicks report the item's position in the whole adapter as the id.
 */
public class GridViewPager extends android.support.v4.view.ViewPager {

    public static final int COLUMNS = 4;
    public static final int ROWS = 2;

    public ListAdapter listAdapter;
    public AdapterView.OnItemClickListener onItemClickListener;
    public final GridPagerAdapter gridPagerAdapter = new GridPagerAdapter();

    public final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Because getItemPosition returns POSITION_NONE, this drops and re-creates every page,
            // so the page count and contents follow the list.
            gridPagerAdapter.notifyDataSetChanged();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            gridPagerAdapter.notifyDataSetChanged();
            requestLayout();
        }
    };

    public GridViewPager(Context context) {
        super(context);
    }

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getPageSize() {
        return COLUMNS * ROWS;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setAdapter(ListAdapter adapter) {
        // Unregister from the previous adapter first, so its later changes no longer rebuild these
        // pages.
        if (listAdapter != null) {
            listAdapter.unregisterDataSetObserver(dataObserver);
        }
        listAdapter = adapter;
        if (listAdapter != null) {
            listAdapter.registerDataSetObserver(dataObserver);
        }
        // The pager always shows gridPagerAdapter and only the list behind it changes, so the
        // notify call that follows recomputes the page count for the new list.
        super.setAdapter(gridPagerAdapter);
        gridPagerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            return;
        }
        // Without a fixed height the pager is as high as its highest page.
        int height = 0;
        int childWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Integer.MAX_VALUE >> 2 keeps the size within the bits a MeasureSpec can carry, so
            // each page is measured as tall as it wants.
            child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
            height = Math.max(height, child.getMeasuredHeight());
        }
        // Measures again with the tallest page as an exact height; for example, pages of 300 and
        // 150 px give a 300 px pager.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public class GridPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            if (listAdapter == null) {
                return 0;
            }
            // Rounds up: 9 items with 8 per page give (9 + 7) / 8 = 2 pages, and an empty list
            // gives 0.
            return (listAdapter.getCount() + getPageSize() - 1) / getPageSize();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged destroy and re-instantiate
            // all pages instead of keeping stale grids.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            GridView gridView = new FillGridView(getContext());
            gridView.setNumColumns(COLUMNS);
            gridView.setAdapter(new PageAdapter(position * getPageSize()));
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    if (onItemClickListener != null) {
                        // pos is the position within this page's grid; id comes from
                        // PageAdapter.getItemId, which is start + pos.
                        onItemClickListener.onItemClick(parent, view, pos, id);
                    }
                }
            });
            container.addView(gridView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return gridView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are created per position and never reused, so removing the view is the whole
            // cleanup.
            container.removeView((View) object);
        }
    }

    /** One page's slice of the list adapter; ids are positions in the whole adapter. */
    public class PageAdapter extends BaseAdapter {
        public final int start;

        public PageAdapter(int start) {
            this.start = start;
        }

        @Override
        public int getCount() {
            if (listAdapter == null) {
                return 0;
            }
            // The last page holds the remainder: with 9 items, the page starting at 8 has min(8,
            // 1) = 1 cell. The max with 0 covers a start past the end after the list shrinks.
            return Math.max(0, Math.min(getPageSize(), listAdapter.getCount() - start));
        }

        @Override
        public Object getItem(int position) {
            return listAdapter.getItem(start + position);
        }

        @Override
        public long getItemId(int position) {
            return start + position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return listAdapter.getView(start + position, convertView, parent);
        }
    }
}
