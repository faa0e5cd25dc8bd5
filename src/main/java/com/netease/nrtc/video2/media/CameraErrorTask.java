/*
 * Posted for a capture message; it logs the text and, when the sender's callback is set, reports
 * it through onError with code 2 and the message under the sender's callback id.
 */
package com.netease.nrtc.video2.media;

import com.netease.nrtc.trace.OrcTrace;

final class CameraErrorTask implements Runnable
{
    private CameraCallback callback;
    private String message;

    CameraErrorTask(CameraCallback callback, String message)
    {
        this.callback = callback;
        this.message = message;
    }

    @Override
    public final void run()
    {
        OrcTrace.info("VideoSender", "onCamera Error :" + message);
        if (callback.sender.callback != null) {
            callback.sender.callback.onError(callback.sender.callbackId,
                2, message);
        }
    }
}
