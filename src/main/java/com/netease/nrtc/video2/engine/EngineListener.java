/*
 * Callbacks from the video engine that report per-user errors, connection changes and quality,
 * plus typed status results.
 */
package com.netease.nrtc.video2.engine;

public interface EngineListener {

    void onError(long uid, int code, String status);

    void onStatus(long type, boolean result, String status);

    void onConnected(long uid);

    void onDisconnected(long uid);

    void onQuality(long uid, int status);
}
