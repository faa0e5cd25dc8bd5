/*
 * Runnable that reports whether a user muted audio to the engine's event handler, read at run
 * time; with no handler set it does nothing.
 */
package com.netease.nrtc.engine;

final class MuteStatusTask implements Runnable {
    private final RtcEngine engine;
    private final long uid;
    private final boolean muted;

    MuteStatusTask(RtcEngine engine, long uid, boolean muted) {
        this.engine = engine;
        this.uid = uid;
        this.muted = muted;
    }

    @Override
    public final void run() {
        if (engine.eventHandler != null) {
            engine.eventHandler.onUserMuteAudio(uid, muted);
        }
    }
}
