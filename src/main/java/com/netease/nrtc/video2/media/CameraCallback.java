/*
 * Capture listener that turns camera events into tasks posted on the CaptureFactory's invoker, so
 * the sender's callback is reached from that invoker and not from the capture thread. Numeric
 * errors go to CameraOpeningTask, messages to CameraErrorTask, stop to CameraClosedTask and
 * warnings to CameraFreezeTask. Capture start is only logged.
 */
package com.netease.nrtc.video2.media;

import com.netease.nrtc.trace.OrcTrace;
import com.netease.nrtc.video2.capture.CaptureListener;

final class CameraCallback implements CaptureListener
{
    final CaptureFactory sender;

    CameraCallback(CaptureFactory sender)
    {
        this.sender = sender;
    }

    @Override
    public final void onCaptureStart()
    {
        OrcTrace.info("VideoSender", "onFirstFrameAvailable -> from camera");
    }

    @Override
    public final void onCaptureError(int error)
    {
        sender.invoker.post(new CameraOpeningTask(this, error));
    }

    @Override
    public final void onCaptureMessage(String msg)
    {
        sender.invoker.post(new CameraErrorTask(this, msg));
    }

    @Override
    public final void onCaptureStop()
    {
        sender.invoker.post(new CameraClosedTask(this));
    }

    @Override
    public final void onCaptureWarning(String msg)
    {
        sender.invoker.post(new CameraFreezeTask(this, msg));
    }
}
