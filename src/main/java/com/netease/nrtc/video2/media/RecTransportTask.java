/*
 * Hands a transport handle to the native sender; setRecTransport runs it at the front of the
 * sender queue and waits for it.
 */
package com.netease.nrtc.video2.media;

final class RecTransportTask implements Runnable {
    RecTransportTask(CaptureFactory captureFactory, long transport) {
        this.sender = captureFactory;
        this.transport = transport;
    }

    private CaptureFactory sender;
    private long transport;

    public final void run() {
        sender.nativeSender.setRecTransport(transport);
    }
}
