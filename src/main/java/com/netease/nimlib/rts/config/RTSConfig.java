/*
 * Settings of real-time sessions: with online calls off, incoming sessions are hung up.
 */
package com.netease.nimlib.rts.config;

public final class RTSConfig {
    public static boolean onlineCallEnabled = true;

    public static boolean isOnlineCallEnabled() {
        return onlineCallEnabled;
    }
}
