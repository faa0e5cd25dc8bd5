package com.netease.nrtc.video2.media;

import android.view.SurfaceView;

import com.netease.nrtc.util.VideoSize;

public abstract class VideoSenderListener
{
    public abstract void addRemoteUser(long userId);

    public abstract boolean startCapture(boolean enable, int width, int height, int frameRate);

    public abstract void removeRemoteUser(long userId);

    public abstract void start();

    public abstract void setProtocolVersion(int version);

    public abstract void setPreviewSurface(SurfaceView surfaceView);

    public abstract void setRemoteFitSize(VideoSize videoSize);

    public abstract void enableSending(boolean enable);

    public abstract void setFrameRate(int frameRate);

    public abstract void stop();

    public abstract void setFormat(int format);

    public abstract void enablePreview(boolean enable);

    public abstract boolean switchCamera();

    public abstract void setBitrate(int bitrate);

    public abstract void setMirror(boolean mirror);

    public abstract void stopCapture();

    public abstract void pauseCapture();

    public abstract void resumeCapture();

    public abstract boolean isCapturing();

    public abstract boolean isSending();

    public abstract int getFrameRate();

    public abstract boolean hasMultipleCameras();
}
