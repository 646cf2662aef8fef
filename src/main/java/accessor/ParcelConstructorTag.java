package accessor;

/**
 * Marks the Parcel constructor of a saved state that takes an extra (ignored) argument. Never
 * instantiated; callers pass null.
 */
public final class ParcelConstructorTag {

    private ParcelConstructorTag() {
    }
}
