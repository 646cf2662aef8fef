/*
 * Wraps a millisecond time and lazily formats it with one shared static SimpleDateFormat, caching
 * the text in name.
 */
package app.model;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 格式化时间
 */

public class FormattedTime {
    public long time;
    public String name;
    public static SimpleDateFormat dateFormat;

    public FormattedTime(long time) {
        this.time = time;
    }

    public static void setDateFormat(SimpleDateFormat format) {
        dateFormat = format;
    }

    public String getName() {
        // setDateFormat must run before the first call here, and once cached, the name ignores
        // later format changes.
        if (name == null)
            name = dateFormat.format(new Date(time));
        return name;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return getName();
    }
}
