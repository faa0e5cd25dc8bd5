/*
 * Runnable that tells the engine's event handler whether a user's video is enabled; the handler is
 * read at run time, and a missing one makes it a no-op.
 */
package com.netease.nrtc.engine;

final class CameraStatusTask implements Runnable {
    private final RtcEngine engine;
    private final long uid;
    private final boolean enabled;

    CameraStatusTask(RtcEngine engine, long uid, boolean enabled) {
        this.engine = engine;
        this.uid = uid;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        if (engine.eventHandler != null) {
            engine.eventHandler.onUserEnableVideo(uid, enabled);
        }
    }
}
