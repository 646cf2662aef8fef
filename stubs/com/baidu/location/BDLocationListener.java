// Stand-in for the Baidu location SDK (com.baidu.location): the location result listener.
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
