/*
 * Runs a Callable on whatever thread calls run(), stores its return value in a shared
 * ResultHolder, and then counts down a latch. Another thread can wait on that latch and read the
 * holder once the latch is released.
 */
package com.netease.nrtc.util.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public final class CallableRunner implements Runnable {

    private CountDownLatch signal;
    private Callable callable;
    private ResultHolder holder;

    public CallableRunner(ResultHolder holder, Callable callable, CountDownLatch signal) {
        this.holder = holder;
        this.callable = callable;
        this.signal = signal;
    }

    @Override
    public final void run() {
        try {
            this.holder.value = this.callable.call();
        } catch (Exception e) {
            // Checked exceptions cannot leave run(), so they are rethrown as unchecked, and the
            // stack trace is copied so the failure still points into the Callable.
            RuntimeException rt = new RuntimeException("Callable threw exception: " + e);
            rt.setStackTrace(e.getStackTrace());
            throw rt;
        } finally {
            // Counting down in finally wakes the waiter even when the Callable throws, in which
            // case the holder keeps its earlier value.
            this.signal.countDown();
        }
    }
}
