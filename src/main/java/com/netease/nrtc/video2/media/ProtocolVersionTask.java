/*
 * Deferred protocol version change: when run, it logs the new version and stores it in the
 * CaptureFactory's protocolVersion field.
 */
package com.netease.nrtc.video2.media;

import com.netease.nrtc.trace.OrcTrace;

final class ProtocolVersionTask implements Runnable
{
    private CaptureFactory sender;
    private int version;

    ProtocolVersionTask(CaptureFactory sender, int ver)
    {
        this.sender = sender;
        this.version = ver;
    }

    @Override
    public final void run()
    {
        OrcTrace.info("VideoSender", "set protocol ver -> "
            + version);
        sender.protocolVersion = version;
    }
}
