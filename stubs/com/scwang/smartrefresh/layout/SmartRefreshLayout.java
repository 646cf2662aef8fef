// Stand-in for the SmartRefreshLayout library (com.scwang.smartrefresh.layout): the refresh layout.
// Only its layout parameters are used by the app (background colour and spinner style of a
// header or footer view).
package com.scwang.smartrefresh.layout;

import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

public class SmartRefreshLayout {

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public int backgroundColor = 0;
        public SpinnerStyle spinnerStyle = null;

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
