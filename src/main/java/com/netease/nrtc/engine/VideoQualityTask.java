/*
 * Runnable that reports a user's measured video frame rate to the engine's event handler when run,
 * doing nothing if no handler is set.
 */
package com.netease.nrtc.engine;

final class VideoQualityTask implements Runnable {
    private final RtcEngine engine;
    private final long uid;
    private final int fps;

    VideoQualityTask(RtcEngine engine, long uid, int fps) {
        this.engine = engine;
        this.uid = uid;
        this.fps = fps;
    }

    @Override
    public final void run() {
        if (engine.eventHandler != null) {
            engine.eventHandler.onVideoFpsReported(uid, fps);
        }
    }
}
