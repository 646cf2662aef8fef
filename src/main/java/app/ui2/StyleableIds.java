/*
 * Holds arrays of attribute ids in the form passed to obtainStyledAttributes; two arrays list
 * literal integers and three list R.attr fields.
 */
package app.ui2;

import com.elmevik.ws.myapp.R;

public final class StyleableIds {

    /**
     * Literal entries do not follow changes to the generated R class. When an array is passed to
     * obtainStyledAttributes, the TypedArray is indexed by position, so reordering entries shifts
     * every index.
     */
    public static final int[] attrsPrimary = {
            2130968620,
            2130968905,
            2130968906,
            2130968907,
            2130968908,
            2130968911,
            2130969077,
            2130969084,
            2130969085,
            2130969086,
            2130969288,
            2130969289,
            2130969290
    };

    /**
     * This array has a single entry, so its only index is 0.
     */
    public static final int[] attrsSingle = {
            R.attr.pickerLayout
    };

    public static final int[] attrsSecondary = {
            R.attr.itemIcon,
            R.attr.itemTip,
            R.attr.itemTipColor,
            R.attr.itemName,
            R.attr.showRedPoint,
            R.attr.showArrow,
            R.attr.showLine,
            R.attr.itemTipText
    };

    public static final int[] attrsPair = {
            R.attr.contentViewId,
            R.attr.menuViewId
    };

    public static final int[] attrsExtended = {
            2130968861,
            2130968965,
            2130969005,
            2130969050,
            2130969051,
            2130969052,
            2130969053,
            2130969094,
            2130969095,
            2130969244,
            2130969298,
            2130969299
    };
}
