/*
 * Receives frames and open-state changes from capture and moves them onto the CaptureFactory's
 * invoker. Each frame is copied into a reusable slot of frameBuffers, and only the slot index
 * travels in an EncodedFrameTask. Open-state changes become an OpenSuccessTask.
 */
package com.netease.nrtc.video2.media;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import com.netease.nrtc.video2.capture.CaptureFrameListener;

final class SenderFrameCallback implements CaptureFrameListener
{
    final CaptureFactory sender;

    SenderFrameCallback(CaptureFactory sender)
    {
        this.sender = sender;
    }

    @Override
    public final void onFrame(ByteBuffer frame, int width, int height, int rotation, int dataSize,
        boolean forceKeyframe, long timestamp)
    {
        int index = sender.obtainFreeBuffer();
        // No free slot means this frame is dropped.
        if (index == -1) {
            return;
        }
        ByteBuffer destBuf = sender.frameBuffers[index];
        // A slot is reallocated only when it is missing or smaller than the incoming frame's
        // capacity, so slots grow with larger frames and are reused otherwise.
        if (destBuf == null || destBuf.capacity() < frame.capacity()) {
            destBuf = ByteBuffer.allocate(frame.capacity());
            sender.frameBuffers[index] = destBuf;
        }
        ((Buffer) frame).position(0);
        ((Buffer) destBuf).position(0);
        destBuf.put(frame);

        // If the invoker rejects the task, the slot is given back so it is not held forever.
        if (!sender.invoker.post(
            new EncodedFrameTask(this, index, width, height, rotation, dataSize, forceKeyframe,
                timestamp))) {
            sender.releaseBuffer(index);
        }
    }

    @Override
    public final void onStateChanged(boolean success)
    {
        sender.invoker.post(new OpenSuccessTask(this, success));
    }
}
