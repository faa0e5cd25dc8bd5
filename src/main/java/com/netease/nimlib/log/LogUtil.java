/*
 * The SDK's log, to Logcat.
 */
package com.netease.nimlib.log;

import android.util.Log;

public final class LogUtil {
    public static void log(String tag, String message) {
        Log.i(tag, message);
    }
}
