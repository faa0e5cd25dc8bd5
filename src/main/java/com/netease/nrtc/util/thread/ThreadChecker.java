/*
 * Records an owning thread at construction and throws IllegalStateException when checkThread is
 * called from any other thread.
 */
package com.netease.nrtc.util.thread;

public final class ThreadChecker {
    public Thread owner;

    public ThreadChecker() {
        this.owner = Thread.currentThread();
    }

    public final void checkThread() {
        // A null owner is claimed by the caller, so clearing owner rebinds the checker to the next
        // thread that checks.
        if (this.owner == null) {
            this.owner = Thread.currentThread();
        }
        if (Thread.currentThread() != this.owner) {
            throw new IllegalStateException("Wrong thread");
        }
    }
}
