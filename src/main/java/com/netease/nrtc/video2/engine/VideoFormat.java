/*
 * Immutable target video size and frame rate with no validation, so zero or negative values pass
 * through; toString gives 640x480@15 for width 640, height 480 and rate 15.
 */
package com.netease.nrtc.video2.engine;

public final class VideoFormat {

    public final int width;
    public final int height;
    public final int frameRate;

    public VideoFormat(int width, int height, int frameRate) {
        this.width = width;
        this.height = height;
        // The frame rate is stored as given.
        this.frameRate = frameRate;
    }

    @Override
    public final String toString() {
        return this.width + "x" + this.height + "@" + this.frameRate;
    }
}
