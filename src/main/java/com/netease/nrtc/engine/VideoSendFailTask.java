/*
 * Runnable reporting that video sending failed to start, as a device event from raw video event 2
 * and a fixed description.
 */
package com.netease.nrtc.engine;

final class VideoSendFailTask implements Runnable {
    private final RtcEngine engine;

    VideoSendFailTask(RtcEngine engine) {
        this.engine = engine;
    }

    @Override
    public final void run() {
        if (engine.eventHandler != null) {
            engine.eventHandler.onDeviceEvent(RtcEngine.toVideoErrorCode(2), "start video send failed");
        }
    }
}
