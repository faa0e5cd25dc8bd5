/*
 * Runnable reporting that voice sending failed to start, as a device event from raw voice event 2
 * and a fixed description.
 */
package com.netease.nrtc.engine;

final class VoiceSendFailTask implements Runnable {
    private final RtcEngine engine;

    VoiceSendFailTask(RtcEngine engine) {
        this.engine = engine;
    }

    @Override
    public final void run() {
        if (engine.eventHandler != null) {
            engine.eventHandler.onDeviceEvent(RtcEngine.toVoiceErrorCode(2), "start voice send failed");
        }
    }
}
