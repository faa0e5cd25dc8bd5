package com.netease.nrtc.video2;

import android.os.SystemClock;

import java.util.LinkedList;

/**
 * Holds received frames for the decoder. Decoding starts at a key frame: frames before one are
 * dropped and a key frame is asked for, and so it is when the decoder falls capacity frames
 * behind.
 */
public final class JitterBuffer {

    public interface Listener {
        void onKeyFrameMissing(long channelId);
    }

    /** 0 hands frames on as they come, 1 paces them by their timestamps. */
    public int mode;
    private final int capacity;
    private final long channelId;
    private final Listener listener;
    private final LinkedList<VideoFrame> frames = new LinkedList<VideoFrame>();
    private boolean waitingForKey = true;
    private long baseTimestamp = -1;
    private long baseTime;

    public JitterBuffer(int capacity, long channelId, Listener listener) {
        this.capacity = capacity;
        this.channelId = channelId;
        this.listener = listener;
    }

    public void put(VideoFrame frame) {
        synchronized (this) {
            if (frames.size() >= capacity) {
                frames.clear();
                waitingForKey = true;
            }
            if (!waitingForKey || frame.keyFrame) {
                waitingForKey = false;
                frames.add(frame);
                return;
            }
        }
        listener.onKeyFrameMissing(channelId);
    }

    public synchronized VideoFrame pullNext() {
        return frames.poll();
    }

    public synchronized VideoFrame pullPaced() {
        VideoFrame head = frames.peek();
        if (head == null) {
            return null;
        }
        long now = SystemClock.elapsedRealtime();
        if (baseTimestamp < 0) {
            baseTimestamp = head.timestamp;
            baseTime = now;
        }
        return head.timestamp - baseTimestamp <= now - baseTime ? frames.poll() : null;
    }

    public synchronized void clear() {
        frames.clear();
        waitingForKey = true;
        baseTimestamp = -1;
    }
}
