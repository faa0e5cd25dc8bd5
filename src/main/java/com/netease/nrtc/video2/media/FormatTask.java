package com.netease.nrtc.video2.media;

import com.netease.nrtc.trace.OrcTrace;

final class FormatTask implements Runnable
{
    private VideoSender sender;
    private int format;

    FormatTask(VideoSender sender, int format)
    {
        this.sender = sender;
        this.format = format;
    }

    @Override
    public final void run()
    {
        if (sender.format != format)
        {
            sender.format = format;
            VideoSender.reconfigureEncoder(sender, true);
        }
        OrcTrace.info("VideoSender", "set format -> " + format);
    }
}
