/*
 * Runs a wrapped task and then counts down its latch in a finally block, so a thread waiting on
 * the latch wakes even if the task throws, the same as LatchedRunnable.
 */
package com.netease.nrtc.util.thread;

import java.util.concurrent.CountDownLatch;

public final class LatchedRunnableCopy implements Runnable {

    private Runnable runnable;
    private CountDownLatch signal;

    public LatchedRunnableCopy(Runnable runnable, CountDownLatch signal) {
        this.runnable = runnable;
        this.signal = signal;
    }

    @Override
    public final void run() {
        try {
            this.runnable.run();
        } finally {
            this.signal.countDown();
        }
    }
}
