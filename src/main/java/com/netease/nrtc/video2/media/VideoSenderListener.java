/*
 * Abstract contract for the sending side. It groups lifecycle calls (start with a front-camera
 * flag, size and frame rate, then stop and dispose) and stream settings such as protocol version,
 * format, bitrate, key-frame requests, remote fit size, call id and transport. It also covers view
 * and camera controls such as preview, mirroring, rendering, orientation, cropping and camera
 * switching, plus queries for sending state, stream readiness, stream id and hardware codec use.
 */
package com.netease.nrtc.video2.media;

import android.view.SurfaceView;

import com.netease.nrtc.util.VideoSize;

public abstract class VideoSenderListener
{
    /**
     * Returns a boolean reporting the start result for the given camera choice, size and frame
     * rate.
     */
    public abstract boolean start(boolean useFront, int width, int height, int fps);

    public abstract void setProtocolVersion(int version);

    public abstract void setPreviewView(SurfaceView surfaceView);

    public abstract void setRemoteFitSize(VideoSize videoSize);

    public abstract void enableSending(boolean enable);

    public abstract void stop();

    public abstract void setVideoFormat(int format);

    public abstract void enableRendering(boolean enable);

    public abstract void switchCamera();

    public abstract void setBitrate(int bitrate);

    public abstract void setMirror(boolean mirror);

    public abstract boolean isSendingEnabled();

    public abstract void refreshVideoCodec();

    public abstract void requestKeyFrame();

    public abstract void setRecTransport(long transport);

    public abstract boolean isStreamReady();

    public abstract int getStreamId();

    public abstract void setDeviceOrientation(int orientation);

    public abstract boolean isHardwareCodec();

    public abstract boolean prepareSnapshot();

    public abstract void setAutoCrop(boolean enable);

    public abstract void dispose();

    public abstract void setCallId(long callId);

    public abstract void setRenderMode(int mode);
}
