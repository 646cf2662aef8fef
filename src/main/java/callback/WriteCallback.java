package callback;

/**
 * Hears the end of one characteristic write: 0 written, negative failed.
 */
public interface WriteCallback {

    void onWriteResult(int result);
}
