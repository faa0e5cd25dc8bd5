/*
 * Runnable that reports a video device event, converted by RtcEngine.toVideoErrorCode, with its
 * description to the engine's event handler; with no handler at run time it does nothing.
 */
package com.netease.nrtc.engine;

final class VideoDeviceEventTask implements Runnable {
    private final RtcEngine engine;
    private final long uid;
    private final int event;
    private final String desc;

    VideoDeviceEventTask(RtcEngine engine, long uid, int event, String desc) {
        this.engine = engine;
        this.uid = uid;
        this.event = event;
        this.desc = desc;
    }

    @Override
    public final void run() {
        if (engine.eventHandler != null) {
            engine.eventHandler.onDeviceEvent(RtcEngine.toVideoErrorCode(event), desc);
        }
    }
}
