/*
 * Runnable that reports a user's new rtc mode to the engine's event handler, passing uid before
 * mode; without a handler it does nothing.
 */
package com.netease.nrtc.engine;

final class RtcModeTask implements Runnable {
    private final RtcEngine engine;
    private final int mode;
    private final long uid;

    RtcModeTask(RtcEngine engine, int mode, long uid) {
        this.engine = engine;
        this.mode = mode;
        this.uid = uid;
    }

    @Override
    public final void run() {
        if (engine.eventHandler != null) {
            engine.eventHandler.onUserRtcModeChange(uid, mode);
        }
    }
}
