/*
 * Public facade over FileLogger. Every method passes its message through identity and then
 * delegates, so all output follows FileLogger's logcat, threshold and daily-file rules. The
 * general methods take a caller tag. The helpers fix the tag ("ui", "core", "RES",
 * "AudioRecorder", "DevLog", "Pipeline") and the level, and the pipeline ones fold the caller's
 * tag into the message text.
 */
package com.netease.LSMediaCapture.util.logging;

public class Logger {

    /**
     * The value is passed on as FileLogger's directory, and the file names inside it are generated
     * per day.
     */
    public static final void configure(final String logFile, final int logLevel) {
        FileLogger.configure(logFile, logLevel);
    }

    public static final void verbose(String tag, String msg) {
        FileLogger.verbose(tag, identity(msg));
    }

    public static final void verbose(String tag, String msg, Throwable thr) {
        FileLogger.verbose(tag, identity(msg), thr);
    }

    public static final void debug(String tag, String msg) {
        FileLogger.debug(tag, identity(msg));
    }

    public static final void debug(String tag, String msg, Throwable thr) {
        FileLogger.debug(tag, identity(msg), thr);
    }

    public static final void info(String tag, String msg) {
        FileLogger.info(tag, identity(msg));
    }

    public static final void info(String tag, String msg, Throwable thr) {
        FileLogger.info(tag, identity(msg), thr);
    }

    public static final void warn(String tag, String msg) {
        FileLogger.warn(tag, identity(msg));
    }

    public static final void warn(String tag, String msg, Throwable thr) {
        FileLogger.warn(tag, identity(msg), thr);
    }

    /**
     * Logs a throwable with an empty message, so the file entry reads "time: tag: " followed by
     * the stack trace.
     */
    public static final void warn(String tag, Throwable thr) {
        FileLogger.warn(tag, identity(""), thr);
    }

    public static final void error(String tag, String msg) {
        FileLogger.error(tag, identity(msg));
    }

    public static final void error(String tag, String msg, Throwable thr) {
        FileLogger.error(tag, identity(msg), thr);
    }

    /**
     * The fixed-tag helpers log at INFO, so they pass the default DEBUG file threshold.
     */
    public static final void uiLog(String msg) {
        FileLogger.info("ui", identity(msg));
    }

    public static final void coreLog(String msg) {
        FileLogger.info("core", identity(msg));
    }

    /**
     * Debug-level helpers are dropped from the file once the threshold is raised above DEBUG,
     * while logcat still shows them.
     */
    public static final void coreDebug(String msg) {
        FileLogger.debug("core", identity(msg));
    }

    public static final void resLog(String msg) {
        FileLogger.info("RES", identity(msg));
    }

    public static final void resDebug(String msg) {
        FileLogger.debug("RES", identity(msg));
    }

    public static final void audioRecorderLog(String msg) {
        FileLogger.info("AudioRecorder", identity(msg));
    }

    /**
     * VERBOSE sits below the default DEBUG threshold, so these entries reach logcat only unless
     * the level is lowered.
     */
    public static void verboseDefault(String msg) {
        FileLogger.verbose("DevLog", identity(msg));
    }

    public static void pipelineInfo(String tag, String msg) {
        // The caller's tag becomes a message prefix, e.g. tag "enc" and msg "start" give "enc
        // start" under the tag "Pipeline".
        FileLogger.info("Pipeline", tag + " " + identity(msg));
    }

    public static void pipelineDebug(String tag, String msg) {
        FileLogger.debug("Pipeline", tag + " " + identity(msg));
    }

    /**
     * Exposes the same naming rule, so callers can find the current day's file for a catalog.
     */
    public static String fileName(String catalog) {
        return FileLogger.fileName(catalog);
    }

    // Message hook; currently passes the message through unchanged.
    private static String identity(final String msg) {
        return msg;
    }
}
