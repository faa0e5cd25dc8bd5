/*
 * First task receivePacket posts to a channel's worker thread: it creates the ThreadChecker later
 * checked by DecodeWorker and onRending, takes a native reference and registers the receiver for
 * rendered frames.
 */
package com.netease.nrtc.video2.media;

import com.netease.nrtc.util.thread.ThreadChecker;

final class ReceiverStartTask implements Runnable
{
    private VideoReceiver receiver;

    ReceiverStartTask(VideoReceiver receiver)
    {
        this.receiver = receiver;
    }

    @Override
    public final void run()
    {
        this.receiver.frameTimer = new ThreadChecker();
        this.receiver.nativeVideo.acquireRef(true);
        this.receiver.nativeVideo.registerFrameRendingCallback(receiver);
    }
}
