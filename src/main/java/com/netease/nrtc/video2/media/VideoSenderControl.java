/*
 * Abstract receiving-side contract implemented by VideoReceiver. It covers switching receiving and
 * rendering, feeding packets, setting protocol version, format and rotation, attaching a view,
 * refreshing the codec, and querying hardware decoding, snapshots and disposal.
 */
package com.netease.nrtc.video2.media;

import android.view.SurfaceView;

public abstract class VideoSenderControl
{
    public abstract boolean isReceiving();

    public abstract void refreshCodec();

    public abstract void dispose();

    public abstract boolean requestSnapshot();

    public abstract boolean isHwDecoding();

    public abstract void enableReceiving(boolean enable);

    public abstract void setProtocolVersion(int version);

    public abstract void setFormat(int format);

    public abstract void setRotation(int rotation);

    public abstract void receivePacket(int sequence, byte[] packet, int length);

    public abstract void setSurfaceView(SurfaceView surfaceView);

    public abstract void enableRendering(boolean enable);

    public abstract void setAutoRotate(boolean autoRotate);
}
