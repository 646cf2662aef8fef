// Stand-in for Android's hidden telephony binder interface (com.android.internal.telephony
// .ITelephony, which apps copy into their own sources; the code imports it as telephony.ITelephony).
// Only endCall is called. The object TelephonyManager.getITelephony returns is the platform's own
// interface, so the cast to this one fails and the caller's catch handles it, as on current Android
// where endCall no longer exists.
package telephony;

import android.os.RemoteException;

public interface ITelephony {

    boolean endCall() throws RemoteException;
}
