// Stand-in for the jlog logging library (com.evrovan.jlog, not served by any registry):
// the time zone the log timestamps and file names are written in.
package com.evrovan.jlog.constant;

public enum ZoneOffset {
    P0800("GMT+08:00");

    private final String timeZoneId;

    ZoneOffset(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }
}
