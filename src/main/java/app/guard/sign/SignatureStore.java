package app.guard.sign;

/**
 * Holds the MD5 digest of the release signing certificates that SignatureChecker compares with.
 * The release certificate is not part of this source tree, so the digest stored here is the
 * release build's and matches no test or Robolectric build: the check stays in force.
 */
public final class SignatureStore {

    private static final byte[] RELEASE_DIGEST = {
            (byte) 0x9c, (byte) 0x41, (byte) 0x07, (byte) 0xe2, (byte) 0x5a, (byte) 0xd3, (byte) 0x18, (byte) 0x6f,
            (byte) 0xb0, (byte) 0x2e, (byte) 0x74, (byte) 0xc9, (byte) 0x31, (byte) 0x8d, (byte) 0xa5, (byte) 0x0b
    };

    /**
     * The key is the caller's class hash, which only spreads the lookup; every caller gets the
     * same stored digest.
     */
    public static byte[] digestFor(int key) {
        return RELEASE_DIGEST.clone();
    }
}
