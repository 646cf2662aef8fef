// Stand-in for the Baidu location SDK (com.baidu.location): a plain stand-in that reports the
// location a run sets with setLocation. Each requestLocation of a started client posts one result
// to its listeners on the main looper; with no location set the result is TypeCriteriaException
// (no usable location source).
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private static BDLocation location;

    private final Context context;
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option;
    private boolean started;

    public LocationClient(Context context) {
        this.context = context;
    }

    /**
     * Sets the location every client reports from now on; null reports no usable location.
     */
    public static void setLocation(BDLocation newLocation) {
        location = newLocation;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void requestLocation() {
        if (!started) {
            return;
        }
        BDLocation result = location;
        if (result == null) {
            result = new BDLocation();
            result.setLocType(BDLocation.TypeCriteriaException);
        }
        final BDLocation reported = result;
        final List<BDLocationListener> targets = new ArrayList<>(listeners);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (BDLocationListener listener : targets) {
                    listener.onReceiveLocation(reported);
                }
            }
        });
    }
}
