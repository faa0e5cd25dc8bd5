/*
 * Wraps a Runnable so that the given latch is counted down once the task ends, whether it returns
 * or throws, letting another thread await completion.
 */
package com.netease.nrtc.util.thread;

import java.util.concurrent.CountDownLatch;

public final class LatchedRunnable implements Runnable {

    private CountDownLatch latch;
    private Runnable runnable;

    public LatchedRunnable(Runnable runnable, CountDownLatch latch) {
        this.runnable = runnable;
        this.latch = latch;
    }

    @Override
    public final void run() {
        try {
            this.runnable.run();
        } finally {
            this.latch.countDown();
        }
    }
}
