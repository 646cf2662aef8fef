// Stand-in for the jlog logging library (com.evrovan.jlog, not served by any registry):
// how long one log file covers before a new file is started.
package com.evrovan.jlog.constant;

public enum LogSegment {
    TWENTY_FOUR_HOURS(24);

    private final int hours;

    LogSegment(int hours) {
        this.hours = hours;
    }

    public int getHours() {
        return hours;
    }
}
