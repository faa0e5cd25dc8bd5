/*
 * Periodic liveness check for a receiver's worker: every 30 seconds it compares now with the last
 * accepted packet time, and once more than 60 seconds have passed it stops the worker and stops
 * reposting itself.
 */
package com.netease.nrtc.video2.media;

import android.os.SystemClock;

import com.netease.nrtc.trace.OrcTrace;
import com.netease.nrtc.video2.render.WorkerThreads;

final class WatchdogTask implements Runnable
{
    private VideoReceiver receiver;

    WatchdogTask(VideoReceiver receiver)
    {
        this.receiver = receiver;
    }

    @Override
    public final void run()
    {
        if (SystemClock.elapsedRealtime() - this.receiver.lastActiveTime.get() > 60000) {
            OrcTrace.info(this.receiver.logTag, "worker died!");
            this.receiver.stopWorker();
            return;
        }
        WorkerThreads.getInstance().postDelayed(this.receiver.channelId, this, 30000);
    }
}
