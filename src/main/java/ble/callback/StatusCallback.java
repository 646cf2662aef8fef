/*
 * Callback receiving only an integer status code.
 */
package ble.callback;

public interface StatusCallback {

    void onStatus(int code);
}
