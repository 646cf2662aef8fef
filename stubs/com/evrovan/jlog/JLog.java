// Stand-in for the jlog logging library (com.evrovan.jlog, not served by any registry):
// logs to logcat and, when enabled, appends the chosen levels to text files in the log folder
// (a relative folder is taken from the external storage root), one file per time segment.
package com.evrovan.jlog;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.evrovan.jlog.constant.LogLevel;
import com.evrovan.jlog.constant.LogSegment;
import com.evrovan.jlog.constant.ZoneOffset;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class JLog {

    private static Settings settings = new Settings();

    public static Settings init(Context context) {
        settings = new Settings();
        return settings;
    }

    public static void v(String tag, String msg) {
        log(LogLevel.VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        log(LogLevel.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(LogLevel.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(LogLevel.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        log(LogLevel.ERROR, tag, msg);
    }

    private static void log(LogLevel level, String tag, String msg) {
        Settings s = settings;
        if (s.debug) {
            switch (level) {
                case VERBOSE: Log.v(tag, String.valueOf(msg)); break;
                case DEBUG: Log.d(tag, String.valueOf(msg)); break;
                case INFO: Log.i(tag, String.valueOf(msg)); break;
                case WARN: Log.w(tag, String.valueOf(msg)); break;
                default: Log.e(tag, String.valueOf(msg)); break;
            }
        }
        if (s.writeToFile && s.logDir != null && s.levelsForFile.contains(level)) {
            writeLine(s, level, tag, msg);
        }
    }

    private static synchronized void writeLine(Settings s, LogLevel level, String tag, String msg) {
        File dir = new File(s.logDir);
        if (!dir.isAbsolute()) {
            dir = new File(Environment.getExternalStorageDirectory(), s.logDir);
        }
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        TimeZone zone = TimeZone.getTimeZone(s.zoneOffset.getTimeZoneId());
        long now = System.currentTimeMillis();
        long segmentMs = s.logSegment.getHours() * 3600000L;
        long segmentStart = ((now + zone.getOffset(now)) / segmentMs) * segmentMs - zone.getOffset(now);
        SimpleDateFormat nameFormat = new SimpleDateFormat("yyyy-MM-dd_HH", Locale.US);
        nameFormat.setTimeZone(zone);
        SimpleDateFormat lineFormat;
        try {
            lineFormat = new SimpleDateFormat(s.timeFormat, Locale.getDefault());
        } catch (IllegalArgumentException e) {
            lineFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        }
        lineFormat.setTimeZone(zone);
        File file = new File(dir, nameFormat.format(new Date(segmentStart)) + ".log");
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file, true), s.charset);
            writer.write(lineFormat.format(new Date(now)) + " " + level.name() + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Log.e("JLog", "write log file failed: " + e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static class Settings {
        private boolean debug = true;
        private boolean writeToFile = false;
        private List<LogLevel> levelsForFile = new ArrayList<>();
        private String logDir;
        private LogSegment logSegment = LogSegment.TWENTY_FOUR_HOURS;
        private String charset = "UTF-8";
        private String timeFormat = "yyyy-MM-dd HH:mm:ss";
        private ZoneOffset zoneOffset = ZoneOffset.P0800;

        public Settings setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Settings writeToFile(boolean writeToFile) {
            this.writeToFile = writeToFile;
            return this;
        }

        public Settings setLogLevelsForFile(List<LogLevel> levels) {
            this.levelsForFile = levels == null ? new ArrayList<LogLevel>() : levels;
            return this;
        }

        public Settings setLogDir(String logDir) {
            this.logDir = logDir;
            return this;
        }

        public Settings setLogSegment(LogSegment logSegment) {
            this.logSegment = logSegment;
            return this;
        }

        public Settings setCharset(String charset) {
            this.charset = charset;
            return this;
        }

        public Settings setTimeFormat(String timeFormat) {
            this.timeFormat = timeFormat;
            return this;
        }

        public Settings setZoneOffset(ZoneOffset zoneOffset) {
            this.zoneOffset = zoneOffset;
            return this;
        }
    }
}
