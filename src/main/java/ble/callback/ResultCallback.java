/*
 * Generic callback taking an integer result code and a typed payload.
 */
package ble.callback;

public interface ResultCallback<T> {

    void onResult(int code, T data);
}
