/*
 * Finishes LooperThread.release on the looper thread by setting the flag, waking the blocked
 * caller, and then quitting the looper.
 */
package com.netease.nrtc.util.thread;

import java.util.concurrent.CountDownLatch;

final class ReleaseTask implements Runnable {

    private CountDownLatch signal;
    private LooperThread thread;

    ReleaseTask(LooperThread thread, CountDownLatch signal) {
        this.thread = thread;
        this.signal = signal;
    }

    @Override
    public final void run() {
        thread.released = true;
        // The latch is released before quitLooper, so the caller returns as soon as the flag is
        // set.
        signal.countDown();
        thread.quitLooper();
    }
}
