// Stand-in for the Android-BluetoothKit library (com.inuker.bluetooth.library): one device seen
// by a scan, with its signal strength.
package com.inuker.bluetooth.library.search;

import android.bluetooth.BluetoothDevice;

public class SearchResult {

    public BluetoothDevice device;
    public int rssi;
    public String name;

    public SearchResult(BluetoothDevice device, int rssi, String name) {
        this.device = device;
        this.rssi = rssi;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return device != null ? device.getAddress() : "";
    }
}
