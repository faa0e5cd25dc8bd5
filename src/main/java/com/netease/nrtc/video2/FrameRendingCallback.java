/*
 * Callback that receives a raw frame buffer with its geometry, rotation, timestamp and frame
 * number.
 */
package com.netease.nrtc.video2;

import java.nio.ByteBuffer;

public interface FrameRendingCallback {
    int onRending(ByteBuffer buffer, int w, int h, int stride, int rotation, long pts, long frameno );
}
