/*
 * Posted by stopWorker: it drops the native reference taken at start, clears the ThreadChecker's
 * owner and releases the channel's thread in WorkerThreads.
 */
package com.netease.nrtc.video2.media;

import com.netease.nrtc.video2.render.WorkerThreads;

final class ReceiverStopTask implements Runnable
{
    private VideoReceiver receiver;

    ReceiverStopTask(VideoReceiver receiver)
    {
        this.receiver = receiver;
    }

    @Override
    public final void run()
    {
        this.receiver.nativeVideo.releaseRef();
        this.receiver.frameTimer.owner = null;
        WorkerThreads.getInstance().release(this.receiver.channelId);
    }
}
