/*
 * Stores the remote fit size on the CaptureFactory and always raises sizeChanged, even when the
 * value is unchanged; a null size is accepted and logged as "null".
 */
package com.netease.nrtc.video2.media;

import com.netease.nrtc.trace.OrcTrace;
import com.netease.nrtc.util.VideoSize;

final class RemoteFitSizeTask implements Runnable
{
    private CaptureFactory sender;
    private VideoSize fitSize;

    RemoteFitSizeTask(CaptureFactory sender, VideoSize fitSize)
    {
        this.sender = sender;
        this.fitSize = fitSize;
    }

    @Override
    public final void run()
    {
        sender.remoteFitSize = fitSize;
        sender.sizeChanged = true;
        OrcTrace.info("VideoSender", "set remote fit size -> "
            + (fitSize == null ? "null" : fitSize.toString()));
    }
}
