/*
 * Runnable that passes a snapshot's outcome, the user, whether it succeeded and the file, to the
 * engine's event handler when it runs; without a handler it does nothing.
 */
package com.netease.nrtc.engine;

final class SnapshotTask implements Runnable {
    private final RtcEngine engine;
    private final long uid;
    private final boolean success;
    private final String file;

    SnapshotTask(RtcEngine engine, long uid, boolean success, String file) {
        this.engine = engine;
        this.uid = uid;
        this.success = success;
        this.file = file;
    }

    @Override
    public final void run() {
        if (engine.eventHandler != null) {
            engine.eventHandler.onTakeSnapshotResult(uid, success, file);
        }
    }
}
