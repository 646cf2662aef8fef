// Stand-in for the HMS SDK's argument checks (com.huawei.hms.util).
package com.huawei.hms.util;

public final class Checker {

    private Checker() {
    }

    public static <T> T checkArgumentNotNull(T value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    public static <T> T checkStateNotNull(T value, String message) {
        if (value == null) {
            throw new IllegalStateException(message);
        }
        return value;
    }
}
