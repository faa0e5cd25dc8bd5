/*
 * Posted when capture stops; it logs the event and, if the sender has a callback, reports code 4
 * with an empty message under the sender's callback id.
 */
package com.netease.nrtc.video2.media;

import com.netease.nrtc.trace.OrcTrace;

final class CameraClosedTask implements Runnable
{
    private CameraCallback callback;

    CameraClosedTask(CameraCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public final void run()
    {
        OrcTrace.info("VideoSender", "onCameraClosed");
        if (callback.sender.callback != null) {
            callback.sender.callback.onError(callback.sender.callbackId,
                4, "");
        }
    }
}
