/*
 * Stand-in for the GL surface renderer: no drawing here. It holds the frame handed to it for the
 * view and counts the frames rendered.
 */
package com.netease.nrtc.video2.render;

import android.view.SurfaceView;

import java.nio.ByteBuffer;

public final class SurfaceRenderer {
    public final SurfaceView view;
    private ByteBuffer buffer = ByteBuffer.allocate(0);
    private volatile int rendered;

    public SurfaceRenderer(SurfaceView view, RenderCallback callback) {
        this.view = view;
    }

    public synchronized ByteBuffer obtainBuffer(int width, int height) {
        int size = width * height * 3 / 2;
        if (buffer.capacity() < size) {
            buffer = ByteBuffer.allocate(size);
        }
        buffer.clear();
        return buffer;
    }

    public synchronized void render() {
        rendered++;
    }

    public void release() {
    }
}
