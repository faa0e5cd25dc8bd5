/*
 * Runnable that reports a user's first available video frame to the engine's event handler;
 * without a handler it does nothing.
 */
package com.netease.nrtc.engine;

final class FirstFrameTask implements Runnable {
    private final RtcEngine engine;
    private final long uid;

    FirstFrameTask(RtcEngine engine, long uid) {
        this.engine = engine;
        this.uid = uid;
    }

    @Override
    public final void run() {
        if (engine.eventHandler != null) {
            engine.eventHandler.onFirstVideoFrameAvailable(uid);
        }
    }
}
