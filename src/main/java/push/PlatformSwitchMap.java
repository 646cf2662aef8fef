/*
 * Fills the table once, when the class initializes, with case numbers 1 to 3; any constant given
 * no entry keeps 0.
 */
package push;

/**
 * Maps each push platform constant to its case index in switch statements.
 */
public class PlatformSwitchMap {
    public static final int[] $SwitchMap$push$PushPlatform = new int[PushPlatform.values().length];

    static {
        // Catching NoSuchFieldError separately for each entry means a constant missing from the
        // enum at run time skips only its own entry.
        try {
            $SwitchMap$push$PushPlatform[PushPlatform.ASSEMBLE_PUSH_HUAWEI.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$push$PushPlatform[PushPlatform.ASSEMBLE_PUSH_FCM.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$push$PushPlatform[PushPlatform.ASSEMBLE_PUSH_COS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
