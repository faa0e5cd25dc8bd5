/*
 * Runnable reporting that video sending for a role failed, as a device event from raw video event
 * 2 and a fixed description.
 */
package com.netease.nrtc.engine;

final class VideoSendRoleFailTask implements Runnable {
    private final RtcEngine engine;

    VideoSendRoleFailTask(RtcEngine engine) {
        this.engine = engine;
    }

    @Override
    public final void run() {
        if (engine.eventHandler != null) {
            engine.eventHandler.onDeviceEvent(RtcEngine.toVideoErrorCode(2), "start video send for role failed");
        }
    }
}
