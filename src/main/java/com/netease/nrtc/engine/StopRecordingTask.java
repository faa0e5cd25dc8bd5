/*
 * Runnable that reports the end of local recording, with the recorded files and the reason code,
 * to the engine's event handler; without a handler it does nothing.
 */
package com.netease.nrtc.engine;

final class StopRecordingTask implements Runnable {
    private final RtcEngine engine;
    private final String[] files;
    private final int reason;

    StopRecordingTask(RtcEngine engine, String[] files, int reason) {
        this.engine = engine;
        this.files = files;
        this.reason = reason;
    }

    @Override
    public final void run() {
        if (engine.eventHandler != null) {
            engine.eventHandler.onLocalRecordEnd(files, reason);
        }
    }
}
