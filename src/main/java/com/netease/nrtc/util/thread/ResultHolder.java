/*
 * Mutable box through which CallableRunner passes a Callable's result to the thread awaiting its
 * latch.
 */
package com.netease.nrtc.util.thread;

public final class ResultHolder {
    public Object value;
}
