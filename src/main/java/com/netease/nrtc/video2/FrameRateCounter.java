package com.netease.nrtc.video2;

/**
 * Capture times of recent frames, newest first, and the state of the frame dropping that keeps
 * the capture rate at targetFps.
 */
public final class FrameRateCounter {
    public final long[] frameTimes = new long[90];
    public float currentFps;
    public int targetFps;
    public int dropCompensation;
    public int consecutiveDrops;
    public int keptFrames;
}
