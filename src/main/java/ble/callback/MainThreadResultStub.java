/*
 * Receives BleResponse results through the IPC stub and re-posts them to the Looper of the thread
 * that constructed the object. As a result, a subclass's handleResult always runs on that thread,
 * not on the caller's thread.
 */
package ble.callback;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import ble.ipc.BleResponse;

public abstract class MainThreadResultStub extends BleResponse.Stub implements Handler.Callback {

    public Handler handler;

    public MainThreadResultStub() {
        // Construction on a thread without a Looper throws, because there is no queue to post
        // results to.
        if(Looper.myLooper() == null) {
            throw new RuntimeException();
        }
        handler = new Handler(Looper.myLooper(), this);
    }

    @Override
    public void onResponse(int code, Bundle data) throws RemoteException {
        // Message what 1 carries the code in arg1 and the Bundle in obj; handleMessage unpacks the
        // same layout.
        handler.obtainMessage(1,code,0, data).sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                handleResult(msg.arg1, (Bundle)msg.obj);
                break;
        }
        return true;
    }

    public abstract void handleResult(int code, Bundle data);
}
