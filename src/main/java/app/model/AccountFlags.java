/*
 * Holds two byte flags; each reads true only when its stored byte is exactly 1.
 */
package app.model;

public class AccountFlags {
    public byte hasPwd;
    public byte bindPhone;

    public boolean isHasPwd() {
        return hasPwd == 1;
    }

    public boolean isBindPhone() {
        return bindPhone == 1;
    }
}
