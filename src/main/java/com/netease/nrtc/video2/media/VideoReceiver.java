/*
 * Receives video packets for one channel, parses them into pooled frames, orders them in a jitter
 * buffer, and decodes and renders them on a per-channel worker thread. receivePacket starts the
 * worker lazily on the first parsed packet by posting ReceiverStartTask, DecodeWorker and
 * WatchdogTask, in that order, to the channel's thread; stopWorker undoes this and posts
 * ReceiverStopTask. The receiver is registered as the native frame-rendering callback, and
 * onRending draws, announces the first frame and saves snapshots. Atomic flags let callers toggle
 * receiving, rendering, rotation and codec refresh while the worker reads them.
 */
package com.netease.nrtc.video2.media;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.netease.nrtc.engine.EngineUtils;
import com.netease.nrtc.trace.OrcTrace;
import com.netease.nrtc.util.CpuUtil;
import com.netease.nrtc.util.pool.ObjectPool;
import com.netease.nrtc.util.thread.ThreadChecker;
import com.netease.nrtc.video2.FrameRendingCallback;
import com.netease.nrtc.video2.JitterBuffer;
import com.netease.nrtc.video2.SnapshotSaver;
import com.netease.nrtc.video2.VideoFrame;
import com.netease.nrtc.video2.VideoNative;
import com.netease.nrtc.video2.codec.VideoCodecHelper;
import com.netease.nrtc.video2.engine.EngineListener;
import com.netease.nrtc.video2.render.RenderCallback;
import com.netease.nrtc.video2.render.SurfaceRenderer;
import com.netease.nrtc.video2.render.WorkerThreads;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Implements the receiving contract of VideoSenderControl plus the native rendering and renderer
 * callbacks, so one object is both the controller and the sink for decoded frames.
 */
public final class VideoReceiver extends VideoSenderControl implements FrameRendingCallback, RenderCallback
{
    private Context context;
    private ObjectPool framePool;
    /**
     * Package-visible so JitterListener can report to it; every use null-checks it first.
     */
    EngineListener listener;
    /**
     * Keys this receiver's thread in WorkerThreads and tags every listener report.
     */
    long channelId;
    /**
     * Chooses the parser in receivePacket (2, 1 or 0; any other value drops the packet); at 0 or
     * below it also selects decoder type 2.
     */
    private int protocolVer;
    private JitterBuffer jitterBuffer;
    /**
     * Guards renderView so setSurfaceView cannot release a renderer while onRending draws into it.
     */
    private final Object viewLock = new Object();
    private SurfaceRenderer renderView;
    private AtomicBoolean receiving = new AtomicBoolean(false);
    private AtomicBoolean rendering = new AtomicBoolean(false);
    /**
     * Created on the channel thread by ReceiverStartTask; registerCodec, onRending and
     * DecodeWorker call checkThread on it, so they depend on that task having run first.
     */
    ThreadChecker frameTimer;
    private DecodeWorker worker;
    private boolean firstFrameNotified = false;
    /**
     * Local rotation in degrees, subtracted in DecodeWorker's rotation sum.
     */
    private AtomicInteger rotation = new AtomicInteger(0);
    private AtomicBoolean autoRotate = new AtomicBoolean(true);
    private AtomicBoolean snapshotRequested = new AtomicBoolean(false);
    /**
     * True from the first parsed packet until stopWorker; compareAndSet on it makes each start and
     * each stop happen once per cycle.
     */
    private AtomicBoolean workerRunning = new AtomicBoolean(false);
    private int renderedCount = 0;
    /**
     * Gets "(id)" appended in the constructor; WatchdogTask also logs under it.
     */
    String logTag = "VIEReceiver";
    VideoNative nativeVideo = new VideoNative();
    private int codecType = 1;
    private int format = 5;
    /**
     * Starts true so the first key frame registers a decoder; set again by refreshCodec, a format
     * change, a worker start and a -2000 decode result.
     */
    private AtomicBoolean codecDirty = new AtomicBoolean(true);
    private AtomicBoolean hwDecoding = new AtomicBoolean(false);
    /**
     * Time of the last packet accepted while receiving; WatchdogTask stops the worker when it is
     * more than 60 seconds old.
     */
    AtomicLong lastActiveTime = new AtomicLong(0);
    /**
     * One instance, so stopWorker can remove its pending run by identity.
     */
    private Runnable watchdog = new WatchdogTask(this);

    public VideoReceiver(Context context, ObjectPool framePool, EngineListener engineListener, long channelId, int protocolVer)
    {
        this.context = context;
        this.listener = engineListener;
        this.channelId = channelId;
        this.protocolVer = protocolVer;
        String idString = Long.toString(channelId);
        // Only the last 10 digits are kept, e.g. 12345678901234 gives the tag
        // "VIEReceiver(5678901234)".
        String shortId = idString.length() > 10 ? idString.substring(idString.length() - 10, idString.length()) : idString;
        VideoReceiver videoReceiver = this;
        videoReceiver.logTag += ("(" + shortId + ")");
        this.framePool = framePool;
        // JitterListener relays the buffer's missing-key-frame reports to the engine listener.
        this.jitterBuffer = new JitterBuffer(15, this.channelId, new JitterListener(this));
        OrcTrace.info(this.logTag, "create receiver");
    }

    /**
     * Disabling stops the worker at once; enabling only lets packets through, and the worker
     * restarts with the next parsed packet.
     */
    public final void enableReceiving(boolean enable)
    {
        OrcTrace.info(this.logTag, "enableReceiving ->" + enable);
        this.receiving.set(enable);
        if (!enable) {
            stopWorker();
        }
    }

    public final boolean isReceiving()
    {
        return this.receiving.get();
    }

    public final void setProtocolVersion(int version)
    {
        OrcTrace.info(this.logTag, "set protocol ver -> " + version);
        this.protocolVer = version;
    }

    /**
     * Takes effect at the next key frame DecodeWorker sees.
     */
    public final void refreshCodec()
    {
        OrcTrace.info(this.logTag, "refresh video codec");
        this.codecDirty.set(true);
    }

    public final void setFormat(int format)
    {
        OrcTrace.info(this.logTag, "set format -> " + format);
        // Only a changed value forces decoder re-registration.
        if (this.format != format) {
            this.format = format;
            this.codecDirty.set(true);
        }
    }

    public final void setRotation(int rotation)
    {
        this.rotation.set(rotation);
    }

    @Override
    public final void setAutoRotate(boolean autoRotate)
    {
        this.autoRotate.set(autoRotate);
        OrcTrace.info(this.logTag, "set video auto rotate");
    }

    /**
     * Only sets a flag; onRending saves the next rendered frame and reports through onStatus, so
     * true means the request is queued, not that a file exists.
     */
    public final boolean requestSnapshot()
    {
        this.snapshotRequested.set(true);
        return true;
    }

    public final boolean isHwDecoding()
    {
        return this.hwDecoding.get();
    }

    @Override
    public final void receivePacket(int sequence, byte[] packet, int length)
    {
        // Packets are ignored unless receiving; each accepted one refreshes lastActiveTime even if
        // parsing then fails.
        if (this.receiving.get()) {
            this.lastActiveTime.set(SystemClock.elapsedRealtime());
            // Frame comes from the shared pool keyed by packet length and must go back to it on
            // every path.
            VideoFrame videoFrame = (VideoFrame) this.framePool.acquire(Integer.valueOf(packet.length));
            int parsed = this.protocolVer == 2
                ? EngineUtils.unpackVideoPacketV2(packet, length, videoFrame)
                : this.protocolVer == 1
                    ? EngineUtils.unpackVideoPacketV3(packet, length, videoFrame)
                    : this.protocolVer == 0 ? EngineUtils.unpackSimpleHeader(packet, length,
                        videoFrame) : -1;
            // A parse failure or an unknown protocol returns the frame to the pool at once.
            if (parsed <= 0) {
                this.framePool.release(videoFrame);
            } else {
                videoFrame.sequence = sequence;
                videoFrame.receiveTime = SystemClock.elapsedRealtime();
                // For protocol 0 or below, frameType is derived from packet byte 24: if its low
                // five bits equal 1 frameType is 0, otherwise 1.
                if (this.protocolVer <= 0) {
                    videoFrame.frameType = (byte) (((packet[24] & 31) == 1) ? 0 : 1);
                }
                // keyFrame is true exactly when frameType is 1.
                videoFrame.keyFrame = 1 == videoFrame.frameType;
                this.jitterBuffer.put(videoFrame);
                // Shares the monitor with stopWorker so a start cannot interleave with a stop.
                // Posting order makes ReceiverStartTask create frameTimer before DecodeWorker
                // checks it, codecDirty makes the new worker register a decoder at its first key
                // frame, and the watchdog first runs 30 seconds later.
                synchronized (this) {
                    if (this.workerRunning.compareAndSet(false, true)) {
                        WorkerThreads.getInstance().create(this.channelId);
                        WorkerThreads.getInstance().postDelayed(this.channelId, new ReceiverStartTask(this), 0);
                        this.worker = new DecodeWorker();
                        this.codecDirty.set(true);
                        WorkerThreads.getInstance().postDelayed(this.channelId, this.worker, 0);
                        WorkerThreads.getInstance().postDelayed(this.channelId, this.watchdog, 30000);
                        OrcTrace.info(this.logTag, "start worker");
                    }
                }
            }
        }
    }

    public final void setSurfaceView(SurfaceView surfaceView)
    {
        // The old renderer is always released before being replaced; a null view just detaches.
        synchronized (this.viewLock) {
            if (this.renderView != null) {
                this.renderView.release();
            }
            if (surfaceView == null) {
                this.renderView = null;
            } else {
                this.renderView = new SurfaceRenderer(surfaceView, this);
            }
        }
    }

    @Override
    public final void enableRendering(boolean enable)
    {
        OrcTrace.info(this.logTag, "enableRending ->" + enable);
        this.rendering.set(enable);
    }

    /**
     * Flags drop first so new packets and draws stop, then the view is released and the worker
     * stopped.
     */
    public final void dispose()
    {
        this.receiving.set(false);
        this.rendering.set(false);
        setSurfaceView((SurfaceView) null);
        stopWorker();
        OrcTrace.info(this.logTag, "dispose receiver");
    }

    /**
     * Renderer failures become listener errors on this channel: 22 here, 20 and 21 for bad source
     * and destination rects, and 23 for messages; all are dropped when no listener is set.
     */
    @Override
    public final void onRenderFailed()
    {
        if (this.listener != null) {
            this.listener.onError(this.channelId, 22, " ");
        }
    }

    public final void onSourceRectInvalid(Rect rect)
    {
        if (this.listener != null) {
            this.listener.onError(this.channelId, 20,
                rect.flattenToString());
        }
    }

    public final void onDestRectInvalid(Rect rect)
    {
        if (this.listener != null) {
            this.listener.onError(this.channelId, 21,
                rect.flattenToString());
        }
    }

    public final void onRenderError(String message)
    {
        if (this.listener != null) {
            this.listener.onError(this.channelId,
                23, message);
        }
    }

    public final void onRenderQuality(int quality)
    {
        if (this.listener != null) {
            this.listener.onQuality(this.channelId, quality);
        }
    }

    // Picks the decoder type (2 for protocol 0, else H.264 software 1 or hardware 4) and registers it.
    private int registerCodec(int width, int height)
    {
        int type = 1;
        boolean useHw = false;
        // Must run on the channel thread that ReceiverStartTask bound.
        this.frameTimer.checkThread();
        if (this.protocolVer <= 0) {
            type = 2;
        } else {
            // Before EngineUtils is initialized, hardware is tried only for large frames: above
            // 200000 pixels on CPU level below 7, or above 350000 on any level. For example,
            // 640x480 = 307200 tries hardware only when the level is under 7, while 1280x720 =
            // 921600 always does.
            if (!EngineUtils.initialized.get()) {
                long pixels = width * height;
                if (pixels > 200000L && (CpuUtil.getLevel() < 7 || pixels > 350000L)) {
                    useHw = VideoCodecHelper.isH264HwDecoderSupported();
                }
            } else {
                // Once initialized, the hardware decoder is enabled and used whenever supported,
                // whatever the size.
                VideoCodecHelper.enableH264HwDecoder();
                useHw = VideoCodecHelper.isH264HwDecoderSupported();
            }
            if (useHw) {
                type = 4;
            }
        }
        this.codecType = type;
        // Lets isHwDecoding answer from any thread.
        this.hwDecoding.set(EngineUtils.isHwCodecType(this.codecType));
        // The native result is returned; DecodeWorker treats anything but 0 as a failed
        // registration.
        return this.nativeVideo.registerReceiveCodec(this.codecType, width, height);
    }

    final synchronized void stopWorker()
    {
        // The pending watchdog and worker runs are removed, stopped makes a run already in
        // progress leave its loop without reposting, ReceiverStopTask is posted to release native
        // resources, and queued frames are discarded.
        if (this.workerRunning.compareAndSet(true, false)) {
            WorkerThreads.getInstance().remove(this.channelId, this.watchdog);
            WorkerThreads.getInstance().remove(this.channelId, this.worker);
            this.worker.stopped = true;
            WorkerThreads.getInstance().postDelayed(this.channelId, new ReceiverStopTask(this), 0);
            this.jitterBuffer.clear();
            OrcTrace.info(this.logTag, "stop worker");
        }
    }

    /**
     * Draws one frame delivered through the native rendering callback; returns 0 in every case.
     */
    @Override
    public final int onRending(ByteBuffer buffer, int f, int r, int w, int h, long startTime,
        long decodeTime)
    {
        int i = 0;
        this.frameTimer.checkThread();
        // With no listener the flag stays false, so the first frame is announced once a listener
        // exists.
        if (!this.firstFrameNotified) {
            if (this.listener != null) {
                this.listener.onConnected(this.channelId);
                this.firstFrameNotified = true;
            }
        }
        long elapsedRealtime = SystemClock.elapsedRealtime();
        if (this.rendering.get()) {
            // The frame is copied into the renderer's w by h buffer under viewLock.
            synchronized (this.viewLock) {
                if (this.renderView != null) {
                    this.renderView.obtainBuffer(w, h).put(buffer);
                    this.renderView.render();
                }
            }
        }
        // For the first five frames, logs total time since startTime, the decode time and the
        // drawing time.
        if (this.renderedCount < 5) {
            long elapsedRealtime2 = SystemClock.elapsedRealtime();
            OrcTrace.info(this.logTag, "Total: " + (elapsedRealtime2 - startTime) + " decTime:"
                + decodeTime + " rendingTime:" + (elapsedRealtime2 - elapsedRealtime));
            this.renderedCount++;
        }
        // compareAndSet consumes the request, so each requestSnapshot saves at most one frame; an
        // empty path is reported as failure with a null path.
        if (this.snapshotRequested.compareAndSet(true, false)) {
            String path = SnapshotSaver.save(this.context, buffer, w, h, r);
            if (this.listener != null) {
                if (TextUtils.isEmpty(path)) {
                    this.listener.onStatus(this.channelId, false, null);
                } else {
                    this.listener.onStatus(this.channelId, true, path);
                }
            }
        }
        return i;
    }

    /**
     * Self-reposting loop on the channel thread: each run decodes at most one frame successfully
     * and then reschedules itself after delay; an empty buffer reschedules it after 40 ms.
     */
    final class DecodeWorker implements Runnable
    {
        private int result = -1;
        private long delay = 0L;
        /**
         * Frames whose sequence is lower than the last decoded one are dropped; equal sequences
         * pass.
         */
        private long lastSequence = -1L;
        /**
         * baseTime and baseTimestamp hold the receive time and timestamp of the first decoded
         * frame, the anchor for pacing.
         */
        private long baseTime = 0L;
        private long baseTimestamp = 0L;
        /**
         * Set by stopWorker to end a run in progress.
         */
        boolean stopped = false;

        @Override
        public final void run()
        {
            frameTimer.checkThread();
            while (workerRunning.get() && !stopped) {
                JitterBuffer buffer = jitterBuffer;
                VideoFrame frame;
                // Mode 1 pulls paced frames; any other mode pulls the next frame.
                if (buffer.mode == 1) {
                    frame = buffer.pullPaced();
                } else {
                    frame = buffer.pullNext();
                }
                if (frame == null) {
                    delay = 40L;
                    break;
                }
                if (frame.sequence < lastSequence) {
                    framePool.release(frame);
                    continue;
                }
                // With auto rotate on, local rotation 90, frame rotation 0 and display 0 give
                // |360-90+0+360| % 360 = 270; with it off, frames go to the decoder unrotated.
                lastSequence = frame.sequence;
                // Combine local rotation, frame rotation and display rotation when auto rotate is on.
                int frameRotation = autoRotate.get()
                    ? Math.abs(360 - rotation.get() + frame.rotation + (360 - EngineUtils.getDisplayRotationDegrees(context))) % 360
                    : 0;
                // Frames with zero or negative area are dropped.
                if (frame.width * frame.height <= 0) {
                    framePool.release(frame);
                    continue;
                }
                // Registration happens only at a key frame. If a hardware decoder fails to
                // register, hardware decoding is turned off, initialized is cleared and
                // registration is retried once through the size-based branch. codecDirty is
                // cleared even if registration still fails.
                if (codecDirty.get() && frame.keyFrame) {
                    if (registerCodec(frame.width, frame.height) != 0) {
                        OrcTrace.error(logTag, "register codec failed!");
                        if (EngineUtils.isHwCodecType(codecType)) {
                            OrcTrace.error(logTag, "codec fallback to sw!");
                            EngineUtils.setH264HwDecoderEnabled(false);
                            EngineUtils.initialized.set(false);
                            registerCodec(frame.width, frame.height);
                        }
                    }
                    codecDirty.set(false);
                }
                result = nativeVideo.onRemoteFrameRending(frame.data, frame.dataLength, frame.keyFrame, frame.width,
                    frame.height, 7, SystemClock.elapsedRealtime(), 0, 0, frameRotation);
                framePool.release(frame);
                // A failed decode moves on to the next frame in the same run; -2000 also disables
                // the hardware decoder and forces re-registration at the next key frame.
                if (result < 0) {
                    if (result == -2000) {
                        EngineUtils.setH264HwDecoderEnabled(false);
                        codecDirty.set(true);
                    }
                    continue;
                }
                // Pace the next run by the frame timestamps, clamped to 10..150 ms.
                if (baseTime > 0L && baseTimestamp > 0L) {
                    // Example: anchor at receive time 1000 with timestamp 5000; at now 1100 with
                    // timestamp 5200, delay = 5200-5000-100 = 100 ms, while timestamp 5050 gives
                    // -50, raised to 10.
                    long elapsed = SystemClock.elapsedRealtime() - baseTime;
                    delay = frame.timestamp - baseTimestamp - elapsed;
                    if (delay > 150L) {
                        delay = 150L;
                    }
                    if (delay < 10L) {
                        delay = 10L;
                    }
                } else {
                    // The first decoded frame sets the anchor; delay keeps its previous value, 0
                    // initially or 40 after an empty pull.
                    baseTime = frame.receiveTime;
                    baseTimestamp = frame.timestamp;
                }
                break;
            }
            // Reposts itself unless stopWorker ran meanwhile.
            if (workerRunning.get() && !stopped) {
                WorkerThreads.getInstance().postDelayed(channelId, this, delay);
            }
        }
    }
}
