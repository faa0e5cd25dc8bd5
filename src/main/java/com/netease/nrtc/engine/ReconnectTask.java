/*
 * Runnable that calls the engine's reconnect when run, with no handler check.
 */
package com.netease.nrtc.engine;

final class ReconnectTask implements Runnable {
    private final RtcEngine engine;

    ReconnectTask(RtcEngine engine) {
        this.engine = engine;
    }

    @Override
    public final void run() {
        engine.reconnect();
    }
}
