/*
 * Runnable that passes an audio device event, converted by RtcEngine.toVoiceErrorCode, to the
 * engine's event handler; with no handler at run time it does nothing.
 */
package com.netease.nrtc.engine;

final class AudioDeviceEventTask implements Runnable {
    private final RtcEngine engine;
    private final int event;
    private final String desc;

    AudioDeviceEventTask(RtcEngine engine, int event, String desc) {
        this.engine = engine;
        this.event = event;
        this.desc = desc;
    }

    @Override
    public final void run() {
        if (engine.eventHandler != null) {
            engine.eventHandler.onDeviceEvent(RtcEngine.toVoiceErrorCode(event), desc);
        }
    }
}
