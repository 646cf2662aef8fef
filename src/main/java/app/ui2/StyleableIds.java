package app.ui2;

public final class StyleableIds {

    /**
     * Each array is kept in ascending order, so keep that order when adding entries. Adding an
     * entry shifts the position of every later one, and code that indexes by position must shift
     * too.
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

    public static final int[] attrsSingle = {
            2130968983
    };

    public static final int[] attrsSecondary = {
            2130968903,
            2130969221,
            2130969244,
            2130969261,
            2130969292,
            2130969293,
            2130969294,
            2130969295
    };

    public static final int[] attrsPair = {
            2130968774,
            2130968968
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
