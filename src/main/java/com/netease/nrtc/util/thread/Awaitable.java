/*
 * Declares a blocking wait, so callers can block without knowing what they wait on.
 */
package com.netease.nrtc.util.thread;

public interface Awaitable {
    void await() throws InterruptedException;
}
