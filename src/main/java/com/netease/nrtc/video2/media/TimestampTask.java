/*
 * Stores the call id that every EngineListener callback carries; setCallId posts it so the write
 * happens on the sender thread.
 */
package com.netease.nrtc.video2.media;

final class TimestampTask implements Runnable {
    TimestampTask(CaptureFactory sender, long callbackId) {
        this.sender = sender;
        this.callbackId = callbackId;
    }

    private CaptureFactory sender;
    private long callbackId;

    public final void run() {
        sender.callbackId = callbackId;
    }
}
