/*
 * Runnable that reports a new connection type to the engine's event handler when run, doing
 * nothing if no handler is set then.
 */
package com.netease.nrtc.engine;

final class ConnectionTypeTask implements Runnable {
    private final RtcEngine engine;
    private final int type;

    ConnectionTypeTask(RtcEngine engine, int type) {
        this.engine = engine;
        this.type = type;
    }

    @Override
    public final void run() {
        if (engine.eventHandler != null) {
            engine.eventHandler.onConnectionTypeChanged(type);
        }
    }
}
