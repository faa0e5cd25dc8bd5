/*
 * Deferred bitrate change: when run, it records the bitrate in the CaptureFactory's field, logs
 * it, and then pushes the same value to the factory's native sender.
 */
package com.netease.nrtc.video2.media;

import com.netease.nrtc.trace.OrcTrace;

final class BitrateTask implements Runnable
{
    private CaptureFactory sender;
    private int bitrate;

    BitrateTask(CaptureFactory sender, int bitrate)
    {
        this.sender = sender;
        this.bitrate = bitrate;
    }

    @Override
    public final void run()
    {
        sender.bitrate = bitrate;
        OrcTrace.info("VideoSender", "set bitrate -> "
            + bitrate);
        sender.nativeSender.setBitrate(bitrate);
    }
}
