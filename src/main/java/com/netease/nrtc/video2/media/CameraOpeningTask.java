/*
 * Posted for a numeric capture error; it logs the number and, when the sender's callback is set,
 * reports code 1 with the number as text, so error 7 becomes the message "7".
 */
package com.netease.nrtc.video2.media;

import com.netease.nrtc.trace.OrcTrace;

final class CameraOpeningTask implements Runnable
{
    private CameraCallback callback;
    private int error;

    CameraOpeningTask(CameraCallback callback, int error)
    {
        this.callback = callback;
        this.error = error;
    }

    @Override
    public final void run()
    {
        OrcTrace.info("VideoSender", "onCameraOpening :" + error);
        if (callback.sender.callback != null) {
            callback.sender.callback.onError(callback.sender.callbackId,
                1, "" + error);
        }
    }
}
