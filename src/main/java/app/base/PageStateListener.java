/*
 * Callback for request outcomes and expired logins, used by JsonCallback and BaseFragment.
 */
package app.base;

public interface PageStateListener {

    void setLoadingState(boolean loading);

    void onLoginExpired();

}
