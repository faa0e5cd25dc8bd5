/*
 * Runnable that reports a user's recording status to the engine's event handler when it runs; if
 * no handler is set by then, nothing happens.
 */
package com.netease.nrtc.engine;

final class RecordStatusTask implements Runnable {
    private final RtcEngine engine;
    private final long uid;
    private final boolean recording;

    RecordStatusTask(RtcEngine engine, long uid, boolean recording) {
        this.engine = engine;
        this.uid = uid;
        this.recording = recording;
    }

    @Override
    public final void run() {
        if (engine.eventHandler != null) {
            engine.eventHandler.onUserRecordStatus(uid, recording);
        }
    }
}
