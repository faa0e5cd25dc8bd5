/*
 * Runnable reporting that voice sending for a role failed, as a device event from raw voice event
 * 2 and a fixed description.
 */
package com.netease.nrtc.engine;

final class VoiceSendRoleFailTask implements Runnable {
    private final RtcEngine engine;

    VoiceSendRoleFailTask(RtcEngine engine) {
        this.engine = engine;
    }

    @Override
    public final void run() {
        if (engine.eventHandler != null) {
            engine.eventHandler.onDeviceEvent(RtcEngine.toVoiceErrorCode(2), "start voice send for role failed");
        }
    }
}
