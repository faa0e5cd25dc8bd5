/*
 * Task for the capture looper thread. It sets released, counts down the latch to wake the waiting
 * caller, and then asks the thread to quit, which only logs if run on another thread.
 */
package com.netease.nrtc.video2.capture;

import java.util.concurrent.CountDownLatch;

public final class CaptureThreadRelease implements Runnable {

    private CaptureThread thread;
    private CountDownLatch latch;

    public CaptureThreadRelease(CaptureThread thread, CountDownLatch latch) {
        this.thread = thread;
        this.latch = latch;
    }

    @Override
    public final void run() {
        this.thread.released = true;
        this.latch.countDown();
        this.thread.quitThread();
    }
}
