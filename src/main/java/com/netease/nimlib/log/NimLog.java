/*
 * The rts files' name for the SDK's log.
 */
package com.netease.nimlib.log;

public final class NimLog {
    public static void info(String tag, String message) {
        LogUtil.log(tag, message);
    }
}
