/*
 * Adapts a CountDownLatch to Awaitable, so await blocks until the latch count reaches zero or the
 * thread is interrupted.
 */
package com.netease.nrtc.util.thread;

import java.util.concurrent.CountDownLatch;

public final class LatchAwaiter implements Awaitable {

    private CountDownLatch latch;

    public LatchAwaiter(CountDownLatch latch) {
        this.latch = latch;
    }

    @Override
    public final void await() throws InterruptedException {
        this.latch.await();
    }
}
