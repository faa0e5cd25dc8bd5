package com.netease.nrtc.video2;

/**
 * One video frame on its way through the packetizer, the jitter buffer and the decoder.
 */
public final class VideoFrame {
    public byte[] data;
    public int dataLength;
    public int width;
    public int height;
    public long timestamp;
    public byte frameType;
    public byte codecType;
    public byte profile;
    public byte layer;
    public int rotation;
    public int frameIndex;
    public int sequence;
    public long receiveTime;
    public boolean keyFrame;
    public boolean important;
}
