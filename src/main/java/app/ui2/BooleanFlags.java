/*
 * Shared Boolean constants; the two alias fields refer to the same TRUE and FALSE objects.
 */
package app.ui2;

public final class BooleanFlags {

    public static final Boolean FALSE = Boolean.FALSE;

    public static final Boolean TRUE = Boolean.TRUE;

    public static final Boolean TRUE_ALIAS = TRUE;

    public static final Boolean FALSE_ALIAS = FALSE;

}
