package com.netease.nrtc.video2.media;

import com.netease.nrtc.trace.OrcTrace;
import com.netease.nrtc.util.VideoSize;

final class RemoteFitSizeTask implements Runnable
{
    private VideoSender sender;
    private VideoSize fitSize;

    RemoteFitSizeTask(VideoSender sender, VideoSize fitSize)
    {
        this.sender = sender;
        this.fitSize = fitSize;
    }

    @Override
    public final void run()
    {
        sender.remoteFitSize = fitSize;
        VideoSender.updateFitSize(sender, true);
        OrcTrace.info("VideoSender", "set remote fit size -> "
            + (fitSize == null ? "null" : fitSize.toString()));
    }
}
