/*
 * Carries one captured frame's metadata from the capture thread to the sender's invoker. The pixel
 * data is not held here: index names the slot in the CaptureFactory's frameBuffers that
 * SenderFrameCallback filled. run hands that index, along with size, dimensions, rotation,
 * keyframe flag and timestamp, to processCapturedFrame.
 */
package com.netease.nrtc.video2.media;

final class EncodedFrameTask implements Runnable
{
    private SenderFrameCallback callback;
    private int index;
    private int width;
    private int height;
    private int rotation;
    private int dataSize;
    private boolean forceKeyframe;
    private long timestamp;

    EncodedFrameTask(SenderFrameCallback callback, int index, int width, int height, int rotation,
        int dataSize, boolean forceKeyframe, long timestamp)
    {
        this.callback = callback;
        this.index = index;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.dataSize = dataSize;
        this.forceKeyframe = forceKeyframe;
        this.timestamp = timestamp;
    }

    @Override
    public final void run()
    {
        callback.sender.processCapturedFrame(index, dataSize, width, height, rotation,
            forceKeyframe, timestamp);
    }
}
