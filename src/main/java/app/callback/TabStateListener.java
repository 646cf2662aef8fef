/*
 * Single callback that reports an expand flag and a remove-after-expand flag.
 */
package app.callback;

public interface TabStateListener {

    void onExpandChanged(boolean isExpand, boolean removeAfterExpand);

}
