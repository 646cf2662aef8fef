// Stand-in replacement of the xUtils3 library (org.xutils): a column name and its value, as the
// app passes them to DbManager.update.
package org.xutils.common.util;

public class KeyValue {
    public final String key;
    public final Object value;

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
