/*
 * Routes log calls to Android logcat and, when a directory is configured, appends them to one file
 * per calendar day. Every public level method funnels into print, which captures the call time and
 * caller thread id and then hands a runnable to a single background thread. That runnable always
 * writes to logcat, and it writes to the file only when the entry's priority reaches the
 * configured threshold. The file path comes from logDir plus a date-based name built at write
 * time, so entries split across files at midnight. Call configure first, because nothing reaches
 * disk while logDir is empty.
 */
package com.netease.LSMediaCapture.util.logging;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

final class FileLogger {

    /**
     * The eight-digit year-month-day pattern gives each calendar day its own file name.
     */
    private static final String DATE_PATTERN = "yyyyMMdd";
    private static final String TIME_PATTERN = "MM-dd HH:mm:ss.SSS";
    private static final String LOG_SUFFIX = ".log";
    private static final String DOT = ".";

    /**
     * While this is null or empty, writeLog returns early, so entries reach logcat only.
     */
    private static String logDir;
    //default level
    private static int logLevel = Log.DEBUG;

    /**
     * Within this class, timeFormat is used only inside the runnable on the single writer thread,
     * so its calls do not overlap.
     */
    private static final DateFormat timeFormat = new SimpleDateFormat(TIME_PATTERN, Locale.getDefault());
    private static final DateFormat fileDateFormat = new SimpleDateFormat(DATE_PATTERN, Locale.getDefault());

    /**
     * The one worker runs entries in submission order, and appendToFile is reached only from it,
     * so whole entries are appended one after another.
     */
    private static final Executor writerExecutor = Executors.newSingleThreadExecutor();

    /**
     * Takes effect for entries that run after this call, including entries already queued but not
     * yet run.
     */
    public static void configure(String logDirPath, int logLevel) {
        logDir = logDirPath;
        FileLogger.logLevel = logLevel;
    }

    public static void info(String tag, String msg) {
        info(tag, msg, null);
    }

    public static void info(String tag, String msg, Throwable tr) {
        print(Log.INFO, tag, msg, tr);
    }

    public static void verbose(String tag, String msg) {
        verbose(tag, msg, null);
    }

    public static void verbose(String tag, String msg, Throwable tr) {
        print(Log.VERBOSE, tag, msg, tr);
    }

    public static void error(String tag, String msg) {
        error(tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable tr) {
        print(Log.ERROR, tag, msg, tr);
    }

    public static void debug(String tag, String msg) {
        debug(tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        print(Log.DEBUG, tag, msg, tr);
    }

    public static void warn(String tag, String msg) {
        warn(tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        print(Log.WARN, tag, msg, tr);
    }

    public static void print(final int priority, final String tag, final String msg) {
        print(priority, tag, msg, null);
    }

    public static void print(final int priority, final String tag, final String msg, final Throwable tr) {
        // Time and thread id are read here on the caller's thread. Inside the runnable they would
        // give the write time and the executor's thread id.
        final long time = System.currentTimeMillis();
        final long threadId = Thread.currentThread().getId();
        Runnable loggingRunnable = new Runnable() {
            @Override
            public void run() {
                String timeStamp = timeFormat.format(new Date(time));
                // Logcat gets every entry whatever logLevel is. Log.getStackTraceString(null)
                // returns an empty string, so without a throwable the output ends in a bare
                // newline.
                Log.println(priority, tag, threadId + "/" + msg + '\n' + Log.getStackTraceString(tr));
                // File threshold check: with the default DEBUG (3), a VERBOSE (2) entry is
                // skipped, while DEBUG, INFO, WARN and ERROR entries are written.
                if (logLevel <= priority) {
                    writeEntry(tag, timeStamp, msg, tr);
                }
            }
        };
        // Returns at once, so the caller never waits on disk I/O.
        writerExecutor.execute(loggingRunnable);
    }

    /**
     * Changes only the file threshold, because logcat output is not filtered by level.
     */
    public static void setLevel(int level) {
        FileLogger.logLevel = level;
    }

    private static void writeEntry(String tag, String timeFormat, String logMessage, Throwable tr) {
        // The empty catalog makes fileName add no catalog segment, so every entry goes to the
        // plain daily file.
        writeLog("", tag, timeFormat, logMessage, tr);
    }

    private static void writeLog(String catalog, String tag, String timeFormat, String logMessage, Throwable tr) {
        if (TextUtils.isEmpty(logDir)) {
            return;
        }
        String message = formatEntry(tag, timeFormat, logMessage, tr);
        appendToFile(message, logFilePath(catalog));
    }

    /**
     * Builds e.g. "MM-dd HH:mm:ss.SSS: tag: msg\n", adding the stack trace and another newline
     * when tr is non-null.
     */
    private static String formatEntry(String tag, String timeFormat, String logMessage, Throwable tr) {
        StringBuilder b = new StringBuilder();
        b.append(timeFormat);
        b.append(": ");
        b.append(tag);
        b.append(": ");
        b.append(logMessage);
        b.append("\n");
        if (tr != null) {
            b.append(Log.getStackTraceString(tr));
            b.append("\n");
        }
        return b.toString();
    }

    private static boolean appendToFile(String message, String filePath) {
        if (TextUtils.isEmpty(message) || TextUtils.isEmpty(filePath))
            return false;
        boolean result = false;
        try {
            // Opens the file in append mode for each entry, so nothing stays open between writes.
            FileWriter writer = new FileWriter(filePath, true);
            BufferedWriter bufferedWriter = new BufferedWriter(writer);
            bufferedWriter.write(message);

            bufferedWriter.flush();
            bufferedWriter.close();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Uses the current date: catalog null or empty gives "<yyyyMMdd>.log", and catalog "net" gives
     * "<yyyyMMdd>.net.log".
     */
    static String fileName(String catalog) {
        StringBuilder builder = new StringBuilder();
        builder.append(fileDateFormat.format(new Date()));
        if (!TextUtils.isEmpty(catalog)) {
            builder.append(DOT).append(catalog);
        }
        builder.append(LOG_SUFFIX);
        return builder.toString();
    }

    private static String logFilePath(String catalog) {
        File dir = new File(logDir);
        // The directory is created on demand. The mkdirs result is not checked, so a failure shows
        // up only as a write error in appendToFile.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // A plain "/" join, so a logDir ending in a slash yields a doubled separator.
        return logDir + "/" + fileName(catalog);
    }
}
