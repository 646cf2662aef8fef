// Stand-in replacement of the xUtils3 library (org.xutils): the library's build flags (a release
// build of the library).
package org.xutils;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
