/*
 * Immutable capture size and frame-rate range.
 */
package com.netease.nrtc.video2.capture;

public final class CaptureFormat {
    public final int minFps;
    public final int maxFps;
    public final int width;
    public final int height;

    /**
     * The arguments come as width, height, minFps, maxFps, which is not the order the fields are
     * declared in.
     */
    public CaptureFormat(int width, int height, int minFps, int maxFps) {
        this.width = width;
        this.height = height;
        this.maxFps = maxFps;
        this.minFps = minFps;
    }

    @Override
    public final String toString() {
        // Gives 1280x720@[15:30] for width 1280, height 720, minFps 15 and maxFps 30.
        return this.width + "x" + this.height + "@[" + this.minFps + ":" + this.maxFps + "]";
    }
}
