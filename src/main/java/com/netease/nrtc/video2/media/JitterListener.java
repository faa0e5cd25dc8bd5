/*
 * Bridges the jitter buffer to the engine listener: a missing key frame on a channel is reported
 * as onDisconnected for that channel id, and skipped when no listener is set.
 */
package com.netease.nrtc.video2.media;

import com.netease.nrtc.video2.JitterBuffer;

final class JitterListener implements JitterBuffer.Listener
{
    private VideoReceiver receiver;

    JitterListener(VideoReceiver receiver)
    {
        this.receiver = receiver;
    }

    @Override
    public final void onKeyFrameMissing(long channelId)
    {
        if (this.receiver.listener != null) {
            this.receiver.listener.onDisconnected(channelId);
        }
    }
}
