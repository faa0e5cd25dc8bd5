/*
 * Applies a format change to the CaptureFactory; only a different value raises codecNeedsRegister,
 * so repeating the current format leaves registration alone, while the log line is written either
 * way.
 */
package com.netease.nrtc.video2.media;

import com.netease.nrtc.trace.OrcTrace;

final class FormatTask implements Runnable
{
    private CaptureFactory sender;
    private int format;

    FormatTask(CaptureFactory sender, int format)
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
            sender.codecNeedsRegister = true;
        }
        OrcTrace.info("VideoSender", "set format -> " + format);
    }
}
