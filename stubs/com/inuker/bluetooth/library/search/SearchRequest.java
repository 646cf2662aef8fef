// Stand-in for the Android-BluetoothKit library (com.inuker.bluetooth.library): a BLE scan
// request, reduced to the one scan length the app asks for.
package com.inuker.bluetooth.library.search;

public class SearchRequest {

    public int duration;

    public SearchRequest(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    public static class Builder {
        public int duration;

        public Builder searchBluetoothLeDevice(int duration) {
            this.duration = duration;
            return this;
        }

        public SearchRequest build() {
            return new SearchRequest(duration);
        }
    }
}
