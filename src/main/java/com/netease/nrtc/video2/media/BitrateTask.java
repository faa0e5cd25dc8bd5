package com.netease.nrtc.video2.media;

import com.netease.nrtc.trace.OrcTrace;

final class BitrateTask implements Runnable
{
    private VideoSender sender;
    private int bitrate;

    BitrateTask(VideoSender sender, int bitrate)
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
        sender.encoder.setBitrate(bitrate);
    }
}
