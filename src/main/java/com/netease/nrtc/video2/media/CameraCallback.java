package com.netease.nrtc.video2.media;

import com.netease.nrtc.trace.OrcTrace;
import com.netease.nrtc.video2.capture.CaptureListener;

final class CameraCallback implements CaptureListener
{
    final VideoSender sender;

    CameraCallback(VideoSender sender)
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
        sender.taskQueue.post(new CameraOpeningTask(this, error));
    }

    @Override
    public final void onCaptureMessage(String msg)
    {
        sender.taskQueue.post(new CameraErrorTask(this, msg));
    }

    @Override
    public final void onCaptureStop()
    {
        sender.taskQueue.post(new CameraClosedTask(this));
    }

    @Override
    public final void onCaptureWarning(String msg)
    {
        sender.taskQueue.post(new CameraFreezeTask(this, msg));
    }
}
