/*
 * A FrameLayout that hides all children except one, chosen by index. setCurrentPosition applies
 * the index, and onFinishInflate applies it again once the layout's children exist. The SavedState
 * parcel carries the index so that onRestoreInstanceState can apply it after recreation.
 */
package com.base.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import accessor.ParcelConstructorTag;

/**
 * 菜单页: shows one child at a time, the one at currentPosition, and keeps that position across
 * state saving.
 */
public class MenuLayout extends FrameLayout {

    public int currentPosition;

    public MenuLayout(Context context) {
        super(context);
    }

    public MenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentPosition(int position) {
        currentPosition = position;
        for (int i = 0; i < getChildCount(); i++) {
            // An index outside 0..childCount-1 leaves every child hidden; children added later are
            // not affected until the next call.
            getChildAt(i).setVisibility(i == position ? VISIBLE : GONE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children from XML exist only at this point; with the default of 0, the first child is
        // the one shown.
        setCurrentPosition(currentPosition);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.currentPosition = currentPosition;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State not produced by onSaveInstanceState goes to the superclass untouched and leaves
        // the shown child as it is.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setCurrentPosition(savedState.currentPosition);
    }

    public static class SavedState extends View.BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel parcel) {
                // The tag constructor only delegates to SavedState(Parcel), which reads the
                // superclass state and then the index.
                return new SavedState(parcel, null);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        public int currentPosition;

        /**
         * The tag is ignored; this only forwards to the Parcel constructor.
         */
        public SavedState(Parcel parcel, ParcelConstructorTag tag) {
            this(parcel);
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            // Write order is the superclass state, then currentPosition. The Parcel constructor must
            // read in the same order.
            parcel.writeInt(currentPosition);
        }

        public SavedState(Parcelable parcelable) {
            super(parcelable);
        }

        public SavedState(Parcel parcel) {
            super(parcel);
            currentPosition = parcel.readInt();
        }
    }
}
