/*
 * Keeps one VideoReceiver per remote uid in a concurrent map and forwards per-user commands to it.
 * Calls for a uid without a receiver do nothing, and only setDecoderProtocol creates receivers.
 * Auto-rotation and orientation are remembered, so receivers created later start with them;
 * per-user rotation, quality and view go only to receivers that already exist. All receivers share
 * one frame pool and one packet counter.
 */
package com.netease.nrtc.video2;

import android.content.Context;
import android.view.SurfaceView;

import com.netease.nrtc.util.pool.ObjectPool;
import com.netease.nrtc.video2.engine.EngineListener;
import com.netease.nrtc.video2.media.VideoReceiver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The receive side of the video engine: one VideoReceiver per remote user, sharing a pool of
 * frames; packets are numbered in the order they arrive.
 */
public final class VideoRenderer {
    private final Context context;
    private final EngineListener listener;
    private final Map<Long, VideoReceiver> receivers = new ConcurrentHashMap<Long, VideoReceiver>();
    private final Map<Long, Integer> renderModes = new ConcurrentHashMap<Long, Integer>();
    private final AtomicInteger sequence = new AtomicInteger();
    private volatile boolean autoRotate = true;
    private volatile int orientation;
    /**
     * The pool key is a byte count, and an acquired frame's data array is at least that large. So
     * a released 4096-byte frame can serve a request for 1000 bytes, while a request for 8192
     * creates a new frame.
     */
    private final ObjectPool framePool = new ObjectPool() {
        @Override
        protected Object create(Object size) {
            VideoFrame frame = new VideoFrame();
            frame.data = new byte[(Integer) size];
            return frame;
        }

        @Override
        protected boolean fits(Object frame, Object size) {
            return ((VideoFrame) frame).data.length >= (Integer) size;
        }
    };

    public VideoRenderer(Context context, EngineListener listener) {
        this.context = context;
        this.listener = listener;
    }

    // Opens the user's receive channel, or updates its protocol.
    public void setDecoderProtocol(long uid, int version) {
        VideoReceiver receiver = receivers.get(uid);
        // An existing receiver keeps its state and only changes protocol version. A new one gets
        // the current auto-rotate and orientation settings before it is put in the map.
        if (receiver != null) {
            receiver.setProtocolVersion(version);
        } else {
            receiver = new VideoReceiver(context, framePool, listener, uid, version);
            receiver.setAutoRotate(autoRotate);
            receiver.setRotation(orientation);
            receivers.put(uid, receiver);
        }
    }

    public void resetRemote(long uid) {
        // Taking the receiver out of the map before dispose means packets that arrive during
        // disposal no longer reach it.
        VideoReceiver receiver = receivers.remove(uid);
        renderModes.remove(uid);
        if (receiver != null) {
            receiver.dispose();
        }
    }

    public void pushPacket(long uid, int type, byte[] data, int length) {
        VideoReceiver receiver = receivers.get(uid);
        if (receiver != null) {
            // The counter is shared by all users, so one user's numbers skip those given to other
            // users in between; the first packet overall gets 1.
            receiver.receivePacket(sequence.incrementAndGet(), data, length);
        }
    }

    public void setQuality(int format) {
        for (VideoReceiver receiver : receivers.values()) {
            receiver.setFormat(format);
        }
    }

    public void setRemoteQuality(long uid, int format) {
        VideoReceiver receiver = receivers.get(uid);
        if (receiver != null) {
            receiver.setFormat(format);
        }
    }

    public void setRenderView(long uid, SurfaceView view) {
        VideoReceiver receiver = receivers.get(uid);
        if (receiver != null) {
            receiver.setSurfaceView(view);
        }
    }

    public void setRenderMode(long uid, int mode) {
        // Only records the mode; resetRemote removes it again.
        renderModes.put(uid, mode);
    }

    public void startReceive(long uid) {
        VideoReceiver receiver = receivers.get(uid);
        if (receiver != null) {
            receiver.enableReceiving(true);
        }
    }

    public void stopRemote(long uid) {
        VideoReceiver receiver = receivers.get(uid);
        if (receiver != null) {
            receiver.enableReceiving(false);
        }
    }

    public boolean isRendering(long uid) {
        VideoReceiver receiver = receivers.get(uid);
        // Reports the receiver's receiving flag, not its rendering flag, and false for an unknown
        // uid.
        return receiver != null && receiver.isReceiving();
    }

    public void startRender(long uid) {
        VideoReceiver receiver = receivers.get(uid);
        if (receiver != null) {
            receiver.enableRendering(true);
        }
    }

    public void closeRender(long uid) {
        VideoReceiver receiver = receivers.get(uid);
        if (receiver != null) {
            receiver.enableRendering(false);
        }
    }

    public void setRendering(boolean visible) {
        for (VideoReceiver receiver : receivers.values()) {
            receiver.enableRendering(visible);
        }
    }

    public void resume() {
        setRendering(true);
    }

    public void setVideoRotation(long uid, int degree) {
        VideoReceiver receiver = receivers.get(uid);
        if (receiver != null) {
            // This rotation is not remembered; a receiver created later starts from the global
            // orientation instead.
            receiver.setRotation(degree);
        }
    }

    public void setOrientation(int degree) {
        orientation = degree;
        for (VideoReceiver receiver : receivers.values()) {
            receiver.setRotation(degree);
        }
    }

    public void setRotateEnabled(boolean enabled) {
        autoRotate = enabled;
        for (VideoReceiver receiver : receivers.values()) {
            receiver.setAutoRotate(enabled);
        }
    }

    public void refreshCodec() {
        for (VideoReceiver receiver : receivers.values()) {
            receiver.refreshCodec();
        }
    }

    public boolean isHwDecoder(long uid) {
        VideoReceiver receiver = receivers.get(uid);
        return receiver != null && receiver.isHwDecoding();
    }

    public boolean snapshotRemote(long uid) {
        VideoReceiver receiver = receivers.get(uid);
        // Returns false both for an unknown uid and when requestSnapshot returns false.
        return receiver != null && receiver.requestSnapshot();
    }

    public void release() {
        // ConcurrentHashMap's key-set iterator tolerates the removals made by resetRemote, so
        // every receiver present when the loop starts is disposed.
        for (Long uid : receivers.keySet()) {
            resetRemote(uid);
        }
    }
}
