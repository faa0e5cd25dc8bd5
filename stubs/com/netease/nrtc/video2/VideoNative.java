/*
 * Stand-in for the native video engine (libnrtc_engine): no codec here. The "encoder" scales the
 * captured I420 frame to the encode size and hands it on as it is, a key frame first, on request
 * and every 30 frames; the "decoder" hands a received frame on as it is. Both report through the
 * registered callbacks on the calling thread.
 */
package com.netease.nrtc.video2;

import android.os.SystemClock;

import java.nio.ByteBuffer;

public final class VideoNative {
    private FrameEncodedCallback encodedCallback;
    private FrameRendingCallback rendingCallback;
    private int refs;
    private int sendCodec = -1;
    private boolean keyFrameRequested;
    private int framesSinceKey;
    private int receiveCodec = -1;
    private byte[] captured = new byte[0];
    private int capturedLength;
    private int captureWidth;
    private int captureHeight;
    private int encodeWidth;
    private int encodeHeight;

    public synchronized boolean acquireRef(boolean create) {
        if (refs == 0 && !create) {
            return false;
        }
        refs++;
        return true;
    }

    public synchronized void releaseRef() {
        if (refs > 0 && --refs == 0) {
            sendCodec = -1;
            receiveCodec = -1;
        }
    }

    public void registerFrameEncodedCallback(FrameEncodedCallback callback) {
        encodedCallback = callback;
    }

    public void registerFrameRendingCallback(FrameRendingCallback callback) {
        rendingCallback = callback;
    }

    public int registerSendCodec(int type, int width, int height, int fps, int bitrate, int maxPacketSize, int cpuLevel, String svc) {
        sendCodec = type;
        keyFrameRequested = true;
        return 0;
    }

    // the pass-through encoder has no rate to set
    public void setBitrate(int bitrate) {
    }

    public void requestKeyFrame() {
        keyFrameRequested = true;
    }

    // no recorder to feed
    public void setRecTransport(long transport) {
    }

    public int onFrameCaptured(byte[] frame, int length, int format, int width, int height, boolean mirror, int rotation,
                               int encodeWidth, int encodeHeight) {
        if (sendCodec < 0 || length < width * height * 3 / 2) {
            return -1;
        }
        if (captured.length < length) {
            captured = new byte[length];
        }
        System.arraycopy(frame, 0, captured, 0, length);
        capturedLength = length;
        captureWidth = width;
        captureHeight = height;
        this.encodeWidth = encodeWidth;
        this.encodeHeight = encodeHeight;
        return 0;
    }

    public void encodeCaptureFrame(long timestamp) {
        byte[] out = scale(captured, captureWidth, captureHeight, encodeWidth, encodeHeight);
        byte frameType = (byte) (keyFrameRequested || framesSinceKey >= 30 ? 1 : 0);
        keyFrameRequested = false;
        framesSinceKey = frameType == 1 ? 0 : framesSinceKey + 1;
        if (encodedCallback != null) {
            encodedCallback.onEncoded(ByteBuffer.wrap(out), out.length, frameType, (byte) 0, timestamp, 0);
        }
    }

    public void renderCaptureFrame(int x, int y, int rotation, int format) {
        if (rendingCallback != null) {
            rendingCallback.onRending(ByteBuffer.wrap(captured, 0, capturedLength), capturedLength, rotation, captureWidth,
                    captureHeight, SystemClock.elapsedRealtime(), 0);
        }
    }

    public int registerReceiveCodec(int type, int width, int height) {
        receiveCodec = type;
        return 0;
    }

    public int onRemoteFrameRending(byte[] data, int length, boolean keyFrame, int width, int height, int format,
                                    long time, int x, int y, int rotation) {
        if (receiveCodec < 0 || length < width * height * 3 / 2) {
            return -1;
        }
        if (rendingCallback != null) {
            rendingCallback.onRending(ByteBuffer.wrap(data, 0, length), length, rotation, width, height, time, 0);
        }
        return 0;
    }

    // nearest-neighbour scaling of each I420 plane
    private static byte[] scale(byte[] in, int width, int height, int outWidth, int outHeight) {
        byte[] out = new byte[outWidth * outHeight + 2 * ((outWidth + 1) / 2) * ((outHeight + 1) / 2)];
        int inOffset = 0;
        int outOffset = 0;
        for (int plane = 0; plane < 3; plane++) {
            int w = plane == 0 ? width : (width + 1) / 2;
            int h = plane == 0 ? height : (height + 1) / 2;
            int ow = plane == 0 ? outWidth : (outWidth + 1) / 2;
            int oh = plane == 0 ? outHeight : (outHeight + 1) / 2;
            for (int row = 0; row < oh; row++) {
                for (int col = 0; col < ow; col++) {
                    out[outOffset + row * ow + col] = in[inOffset + (row * h / oh) * w + col * w / ow];
                }
            }
            inOffset += w * h;
            outOffset += ow * oh;
        }
        return out;
    }
}
