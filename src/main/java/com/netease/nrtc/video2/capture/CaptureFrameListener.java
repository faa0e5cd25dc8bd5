/*
 * Receives raw captured frames with their layout and orientation, plus changes in the running
 * state.
 */
package com.netease.nrtc.video2.capture;

import java.nio.ByteBuffer;

public interface CaptureFrameListener {
    void onFrame(ByteBuffer buffer, int width, int height, int stride, int rotation, boolean flip, long timestamp);

    void onStateChanged(boolean running);
}
