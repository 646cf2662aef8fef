/*
 * A hand-written Binder form of a one-method interface, where Stub unpacks an incoming onResponse
 * transaction and calls the implementation with the result code and an optional Bundle.
 */
package ble.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface carrying one result code and Bundle back to the caller.
 */
public interface BleResponse extends IInterface {

    void onResponse(int code, Bundle data) throws RemoteException;

    abstract class Stub extends Binder implements BleResponse {
        public static final String DESCRIPTOR = "ble.ipc.BleResponse";
        public static final int TRANSACTION_onResponse = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under DESCRIPTOR, so a same-process queryLocalInterface
            // returns it directly.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_onResponse) {
                // Checks the interface token the caller wrote, and throws if it does not match.
                data.enforceInterface(DESCRIPTOR);
                int result = data.readInt();
                // An int flag comes before the Bundle: nonzero means a Bundle follows, while zero
                // gives null.
                Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                onResponse(result, bundle);
                // reply is null for one-way calls.
                if (reply != null) reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
