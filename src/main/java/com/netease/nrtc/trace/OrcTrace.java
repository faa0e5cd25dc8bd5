/*
 * Sends engine trace lines through one static, synchronized sink. Lines below the current filter
 * level are dropped. The rest go to Logcat at the matching priority and, while a trace file is
 * open, are appended to it with a timestamp and the level name. The filter and the open writer are
 * shared static state: setTraceFile replaces the writer and destroy closes it.
 */
package com.netease.nrtc.trace;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The engine's trace: lines at or above the filter level go to Logcat and, once a trace file is
 * set, to that file.
 */
public final class OrcTrace {

    public enum TraceLevel {
        kTraceDebug(1), kTraceInfo(2), kTraceError(3);

        public final int level;

        TraceLevel(int level) {
            this.level = level;
        }
    }

    /**
     * Starts at the info level, so debug lines are dropped until setTraceFilter(1) or lower is
     * called; setTraceFilter(3) keeps only errors.
     */
    private static int filter = TraceLevel.kTraceInfo.level;
    private static Writer file;

    public static synchronized void create() {
        filter = TraceLevel.kTraceInfo.level;
    }

    public static synchronized void destroy() {
        setTraceFile(null, false);
    }

    public static synchronized void setTraceFilter(int level) {
        filter = level;
    }

    public static synchronized void setTraceFile(String path, boolean append) {
        try {
            if (file != null) {
                file.close();
            }
            // A null path only closes the old file. If closing or opening throws, the catch leaves
            // no file, so later lines reach Logcat only.
            file = path == null ? null : new FileWriter(path, append);
        } catch (IOException e) {
            Log.e("OrcTrace", "trace file " + path + ": " + e.getMessage());
            file = null;
        }
    }

    public static void debug(String tag, String msg) {
        trace(TraceLevel.kTraceDebug, tag, msg);
    }

    public static void info(String tag, String msg) {
        trace(TraceLevel.kTraceInfo, tag, msg);
    }

    public static void error(String tag, String msg) {
        trace(TraceLevel.kTraceError, tag, msg);
    }

    private static synchronized void trace(TraceLevel level, String tag, String msg) {
        if (level.level < filter) {
            return;
        }
        Log.println(level == TraceLevel.kTraceError ? Log.ERROR : level == TraceLevel.kTraceInfo ? Log.INFO : Log.DEBUG, tag, msg);
        if (file != null) {
            try {
                String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
                file.write(time + " " + level.name() + " [" + tag + "] " + msg + "\n");
                // Flushing after every line puts it in the file without waiting for the writer to
                // be closed.
                file.flush();
            } catch (IOException e) {
                Log.e("OrcTrace", "trace write: " + e.getMessage());
            }
        }
    }
}
