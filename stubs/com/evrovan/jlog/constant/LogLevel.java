// Stand-in for the jlog logging library (com.evrovan.jlog, not served by any registry):
// the log levels that can be chosen for writing to file.
package com.evrovan.jlog.constant;

public enum LogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR
}
