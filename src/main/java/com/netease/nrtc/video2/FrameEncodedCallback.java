/*
 * Callback that receives an encoded frame buffer with its size, keyframe and rotation flags and
 * its timestamps.
 */
package com.netease.nrtc.video2;

import java.nio.ByteBuffer;

public interface FrameEncodedCallback {
    int onEncoded(ByteBuffer data, int size, byte keyframe, byte rotation, long timestamp, long max_pts);
}
