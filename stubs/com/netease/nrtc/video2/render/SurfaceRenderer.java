/*
 * Stand-in for the GL surface renderer: no drawing here. It hands out the buffer a frame is put
 * into and draws nothing from it.
 */
package com.netease.nrtc.video2.render;

import android.view.SurfaceView;

import java.nio.ByteBuffer;

public final class SurfaceRenderer {
    private ByteBuffer buffer = ByteBuffer.allocate(0);

    public SurfaceRenderer(SurfaceView view, RenderCallback callback) {
    }

    public synchronized ByteBuffer obtainBuffer(int width, int height) {
        int size = width * height * 3 / 2;
        if (buffer.capacity() < size) {
            buffer = ByteBuffer.allocate(size);
        }
        buffer.clear();
        return buffer;
    }

    public void render() {
    }

    public void release() {
    }
}
