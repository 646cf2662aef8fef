package com.base.widget;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import accessor.ParcelConstructorTag;

public class MenuLayout$SavedState extends View.BaseSavedState {
    public static final Creator<MenuLayout$SavedState> CREATOR = new Creator<MenuLayout$SavedState>() {

        @Override
        public MenuLayout$SavedState createFromParcel(Parcel parcel) {
            return new MenuLayout$SavedState(parcel, null);
        }

        @Override
        public MenuLayout$SavedState[] newArray(int size) {
            return new MenuLayout$SavedState[size];
        }
    };
    public int currentPosition;

    /**
     * The tag is ignored; this only forwards to the Parcel constructor.
     */
    public MenuLayout$SavedState(Parcel parcel, ParcelConstructorTag tag) {
        this(parcel);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        // Write order is the superclass state, then currentPosition. The Parcel constructor must
        // read in the same order.
        parcel.writeInt(currentPosition);
    }

    public MenuLayout$SavedState(Parcelable parcelable) {
        super(parcelable);
    }

    public MenuLayout$SavedState(Parcel parcel) {
        super(parcel);
        currentPosition = parcel.readInt();
    }
}
