/*
 * Copies ConnectivityManager's active network into a fresh CodecConfig on every query; nothing is
 * cached between calls.
 */
package com.netease.nrtc.util.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Reads the active connection. */
public final class DisplayRotation {
    private final Context context;

    public DisplayRotation(Context context) {
        this.context = context;
    }

    public CodecConfig query() {
        CodecConfig config = new CodecConfig();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // With no connectivity service, no active network or no live connection, the result keeps
        // connected false and type and subType 0.
        if (info != null && info.isConnected()) {
            config.connected = true;
            config.type = info.getType();
            config.subType = info.getSubtype();
        }
        return config;
    }
}
