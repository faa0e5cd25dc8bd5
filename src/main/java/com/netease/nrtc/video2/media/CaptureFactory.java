/*
 * Runs the local video send path: a camera capturer fills one of two shared byte buffers, and
 * processCapturedFrame handles each one in turn. It measures the capture rate, drops surplus
 * frames, recomputes the encode size and registers the codec when needed, then hands the frame to
 * the native sender for encoding and local rendering. The native sender calls back into onEncoded,
 * which stamps, packs and sends each encoded frame through the engine, and into onRending, which
 * feeds the preview and snapshots. Almost every public call is posted as a task to the sender
 * looper thread; only the atomic flags, the view lock and the buffer lock are touched from other
 * threads.
 */
package com.netease.nrtc.video2.media;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.netease.nrtc.engine.EngineConfig;
import com.netease.nrtc.engine.EngineUtils;
import com.netease.nrtc.trace.OrcTrace;
import com.netease.nrtc.util.CpuUtil;
import com.netease.nrtc.util.VideoSize;
import com.netease.nrtc.util.codec.CodecConfig;
import com.netease.nrtc.util.config.BitrateConfig;
import com.netease.nrtc.util.config.CodecConfigManager;
import com.netease.nrtc.util.thread.LatchedRunnable;
import com.netease.nrtc.util.thread.LooperThread;
import com.netease.nrtc.util.thread.ThreadChecker;
import com.netease.nrtc.video2.FrameEncodedCallback;
import com.netease.nrtc.video2.FrameRateCounter;
import com.netease.nrtc.video2.FrameRendingCallback;
import com.netease.nrtc.video2.SnapshotSaver;
import com.netease.nrtc.video2.VideoFrame;
import com.netease.nrtc.video2.VideoNative;
import com.netease.nrtc.video2.capture.CameraCapturer;
import com.netease.nrtc.video2.capture.CaptureFrameListener;
import com.netease.nrtc.video2.capture.CaptureListener;
import com.netease.nrtc.video2.capture.CaptureSettings;
import com.netease.nrtc.video2.capture.CaptureThread;
import com.netease.nrtc.video2.capture.CaptureThreadFactory;
import com.netease.nrtc.video2.engine.EngineListener;
import com.netease.nrtc.video2.packet.HeaderPacker;
import com.netease.nrtc.video2.packet.SvcParams;
import com.netease.nrtc.video2.render.RenderCallback;
import com.netease.nrtc.video2.render.SurfaceRenderer;
import com.netease.nrtc.video2.media.VideoSenderControl;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class CaptureFactory extends VideoSenderListener implements FrameEncodedCallback, FrameRendingCallback, RenderCallback, CodecConfigManager.CodecListener {
    private static final String TAG = "VideoSender";
    private static final int AVC_RECOMMAND_MAX_PACKET_SIZE = 5 * 1024 * 1024;
    /**
     * Size of the capture buffer pool; obtainFreeBuffer and releaseBuffer both bound their index
     * by it.
     */
    private static final int NUM_FRAME_BUFFER = 2;

    FrameRateCounter fpsCounter;
    /**
     * Frame rate passed to registerSendCodec; StartTask replaces it with the requested fps once
     * capture starts.
     */
    int frameRate = 15;
    /**
     * Written into each sent frame; onEncoded advances it on type 1 frames and keeps it in 0..126.
     */
    private byte frameSeq = 0;
    boolean disposed = false;
    /**
     * A value above 0 enables the SVC parameters in registerCodec and the layer-based importance
     * rule in onEncoded; it is also passed to HeaderPacker.
     */
    int protocolVersion = 2;
    private int encodeFlags = 0;
    int codecType = 1;
    /**
     * Zero means the next registration takes the codec config default.
     */
    int bitrate = 0;
    int frameDelayLimit = 5;
    /** Video format index asked for by the engine; a change re-registers the codec. */
    int format;
    private volatile boolean mirror;
    private volatile int renderMode;

    private AtomicBoolean hardwareCodec = new AtomicBoolean(false);

    /**
     * Encode size after rotation and optional crop; the codec is registered with it and the native
     * sender is asked to produce it.
     */
    int encodeWidth;
    int encodeHeight;
    private byte[] encodeBuffer;
    private ByteBuffer frameBuffer;
    long callbackId;

    long sentFrameCount = 0;
    VideoFrame encodedFrame;

    /**
     * Forces the next kept frame to recompute the encode size even if the capture size is
     * unchanged; set by setAutoCrop.
     */
    volatile boolean sizeChanged = false;
    /**
     * True until the first kept frame registers the codec, and set again whenever the encode size
     * changes.
     */
    boolean codecNeedsRegister = true;

    private final Object viewLock = new Object();
    private SurfaceRenderer renderer = null;

    private AtomicBoolean snapshotRequested = new AtomicBoolean(false);
    private int logCount = 0;
    AtomicBoolean autoCrop = new AtomicBoolean(true);

    int rotation;
    private AtomicInteger deviceOrientation = new AtomicInteger(0);

    /**
     * Aspect ratio to crop toward; null turns cropping off.
     */
    VideoSize remoteFitSize = null;
    private boolean firstFrameReported = false;
    int captureWidth;
    int captureHeight;

    Context context;
    private EngineConfig engine;
    EngineListener callback = null;
    VideoNative nativeSender;
    /**
     * Read under stateLock by getStreamId and isStreamReady.
     */
    int encodeSession = -1;

    CaptureThread cameraThread;
    CameraCapturer capturer;
    /**
     * Read on the sender thread for every frame but set from any thread, hence atomic.
     */
    AtomicBoolean renderingEnabled = new AtomicBoolean(true);
    AtomicBoolean sendingEnabled = new AtomicBoolean(true);

    CaptureFrameListener captureListener = new SenderFrameCallback(this);
    CaptureListener cameraCallback = new CameraCallback(this);
    CaptureSettings switchHandler = new CameraSwitchListener(this);

    private CaptureFactory(Context context, LooperThread invoker, EngineConfig engine, EngineListener callback) {
        disposed = false;
        this.context = context;
        this.engine = engine;
        this.callback = callback;
        this.fpsCounter = new FrameRateCounter();
        this.nativeSender = new VideoNative();
        // Takes a reference on the native sender; DisposeTask drops it with releaseRef.
        this.nativeSender.acquireRef(true);
        // Dedicated camera thread; the CaptureThread is built on it through postAndGet and later
        // given to the capturer in StartTask.
        HandlerThread handlerThread = new HandlerThread("vie_camera");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        this.cameraThread = (CaptureThread) EngineUtils.postAndGet(handler, new CaptureThreadFactory(handler));
        // The constructor runs on the sender looper thread, because create builds it through
        // SenderFactory, so the ThreadChecker is created on that thread.
        this.invoker = invoker;
        this.threadChecker = new ThreadChecker();
        // Every capture buffer starts free.
        Arrays.fill(bufferFree, true);
        // The native sender reports encoded frames to onEncoded and frames to draw to onRending.
        this.nativeSender.registerFrameEncodedCallback(this);
        this.nativeSender.registerFrameRendingCallback(this);
    }

    /**
     * Package-visible entry used by SenderFactory; the byte argument is ignored.
     */
    CaptureFactory(Context context, LooperThread invoker, EngineConfig engine, EngineListener callback, byte unused) {
        this(context, invoker, engine, callback);
    }

    /**
     * Starts a new sender looper at priority -8 and blocks until the sender is constructed on it;
     * throws if that looper is already being destroyed.
     */
    public static CaptureFactory create(Context context, EngineConfig engine, EngineListener callback) {
        LooperThread looperThread = LooperThread.create("sender", -8);
        SenderFactory factory = new SenderFactory(context, looperThread, engine, callback);
        if (looperThread.released) {
            throw new RuntimeException("Tried to invoke while destroying the invoker.");
        }
        return (CaptureFactory) EngineUtils.postAndGet(looperThread.handler, factory);
    }

    /**
     * Handles one captured frame on the sender thread; bufferIndex names the capture buffer
     * holding length bytes, and that buffer is released at the end whether the frame is dropped,
     * rejected or sent.
     */
    void processCapturedFrame(int bufferIndex, int length, int width, int height, int frameRotation, boolean mirror, long timestamp) {
        threadChecker.checkThread();
        // The timestamp is made relative to EngineUtils.cachedMemory before it reaches the encoder.
        long captureTime = timestamp - EngineUtils.cachedMemory;

        // Measure the capture rate over the last two seconds
        FrameRateCounter counter = fpsCounter;
        long now = SystemClock.elapsedRealtime();
        // Shifts the history by one slot so the newest time sits at index 0; skipped until the
        // first frame is recorded, so unused slots stay zero.
        if (counter.frameTimes[0] != 0L) {
            for (int idx = 88; idx >= 0; idx--) {
                counter.frameTimes[idx + 1] = counter.frameTimes[idx];
            }
        }
        counter.frameTimes[0] = now;
        int frames = 0;
        int idx;
        // Counts earlier frames no older than 2000 ms, and a zero slot ends the scan. Example: 20
        // earlier frames spaced 50 ms apart give frames 20 and an oldest frame 1000 ms back, so
        // the rate is 20*1000/1000 = 20 fps.
        for (idx = 1; idx < 89 && counter.frameTimes[idx] > 0L && now - counter.frameTimes[idx] <= 2000L; idx++) {
            frames++;
        }
        // With no earlier frame the rate is 0, so the frame is kept; with earlier frames but a
        // zero span the rate falls back to 1.
        if (idx > 1) {
            long span = now - counter.frameTimes[idx - 1];
            counter.currentFps = 1.0F;
            if (span > 0L) {
                counter.currentFps = frames * 1000.0F / span;
            }
        } else {
            counter.currentFps = frames;
        }

        // Drop frames evenly while the capture rate is above the target rate
        boolean drop;
        if (counter.currentFps <= 0.0F) {
            drop = false;
        } else {
            int fps = (int) (counter.currentFps + 0.5F);
            if (counter.targetFps == 0) {
                drop = true;
            } else {
                drop = false;
                if (fps > counter.targetFps) {
                    // Surplus frames per second plus any carry left over from the previous cycle.
                    int excess = counter.dropCompensation + (fps - counter.targetFps);
                    if (excess < 0) {
                        excess = 0;
                        counter.dropCompensation = 0;
                    }
                    // Fewer than half the frames need dropping, so keepInterval frames are kept
                    // between drops. Example: 20 fps against a target of 15 gives excess 5 and
                    // keepInterval 4; because keptFrames restarts at 1 after a drop, three frames
                    // are kept and the fourth dropped, leaving 15 fps.
                    if (excess != 0 && excess * 2 < fps) {
                        // A drop run left over from the other branch ends with one more drop and a
                        // reset.
                        if (counter.consecutiveDrops != 0) {
                            counter.consecutiveDrops = 0;
                            drop = true;
                        } else {
                            int keepInterval = fps / excess;
                            if (counter.keptFrames >= keepInterval) {
                                drop = true;
                                // A share of the remainder is carried into the next cycle as a
                                // negative adjustment.
                                counter.dropCompensation = -(fps % excess) / 3;
                                counter.keptFrames = 1;
                            } else {
                                counter.keptFrames++;
                            }
                        }
                    } else {
                        // Half or more must go, so dropsPerKeep frames are dropped in a row and
                        // then one is kept. Example: 30 fps against a target of 10 gives excess 20
                        // and dropsPerKeep 2, so two of every three frames go, leaving 10 fps; the
                        // remainder 20 % 10 = 0 becomes the carry.
                        counter.keptFrames = 0;
                        int dropsPerKeep = excess / counter.targetFps;
                        if (counter.consecutiveDrops < dropsPerKeep) {
                            drop = true;
                            counter.consecutiveDrops++;
                        } else {
                            counter.dropCompensation = excess % counter.targetFps;
                            drop = false;
                            counter.consecutiveDrops = 0;
                        }
                    }
                }
            }
        }

        if (!drop) {
            // The encode size is recomputed only on a change of capture size or rotation, or when
            // sizeChanged is pending.
            if (captureWidth != width || captureHeight != height || rotation != frameRotation || sizeChanged) {
                int oldWidth = encodeWidth;
                int oldHeight = encodeHeight;
                captureWidth = width;
                captureHeight = height;
                rotation = frameRotation;
                encodeWidth = captureWidth;
                encodeHeight = captureHeight;
                // A frame rotated by 90 or 270 swaps width and height for encoding.
                if (frameRotation == 90 || frameRotation == 270) {
                    encodeWidth = height;
                    encodeHeight = width;
                }
                sizeChanged = false;
                threadChecker.checkThread();
                if (remoteFitSize != null && autoCrop.get()) {
                    int fitWidth = remoteFitSize.width;
                    int fitHeight = remoteFitSize.height;
                    int srcWidth = encodeWidth;
                    int srcHeight = encodeHeight;
                    // Crops only when the fit size and the encode size are both portrait or both
                    // landscape; the relatively longer side is cut to the fit aspect and rounded
                    // down to even. Example: encode 640x480 with fit 1280x720 keeps width 640 and
                    // sets height to 720*640/1280 = 360.
                    if (fitHeight >= fitWidth && encodeHeight >= encodeWidth || fitHeight <= fitWidth && encodeHeight <= encodeWidth) {
                        if (encodeWidth * fitHeight > encodeHeight * fitWidth) {
                            encodeWidth = fitWidth * encodeHeight / fitHeight & ~1;
                        } else {
                            encodeHeight = fitHeight * encodeWidth / fitWidth & ~1;
                        }
                    }
                    OrcTrace.info(TAG, "enable video crop: (" + srcWidth + "," + srcHeight + "->" + encodeWidth + "," + encodeHeight + ")");
                }
                // A new encode size gets a fresh VideoFrame for encoded output, updates the codec
                // config and forces codec registration.
                if (oldHeight != encodeHeight || oldWidth != encodeWidth) {
                    int newWidth = encodeWidth;
                    int newHeight = encodeHeight;
                    threadChecker.checkThread();
                    encodedFrame = new VideoFrame();
                    encodedFrame.width = newWidth;
                    encodedFrame.height = newHeight;
                    CodecConfigManager.getInstance().setVideoSize(encodeWidth, encodeHeight);
                    codecNeedsRegister = true;
                }
            }
            // When registration fails with a hardware codec, hardware codecs are switched off
            // globally and registration is retried once; the flag is cleared whatever the retry
            // returns.
            if (codecNeedsRegister) {
                if (registerCodec() != 0) {
                    OrcTrace.error(TAG, "register codec failed!");
                    if (EngineUtils.isHwCodecType(codecType)) {
                        OrcTrace.error(TAG, "codec fallback to sw!");
                        EngineUtils.setH264HwEncoderEnabled(false);
                        EngineUtils.hwEncoderForced.set(false);
                        registerCodec();
                    }
                }
                codecNeedsRegister = false;
            }
            // The frame is encoded and rendered only when the native sender accepts it, each step
            // gated by its own flag.
            if (nativeSender.onFrameCaptured(frameBuffers[bufferIndex].array(), length, 13, captureWidth, captureHeight, mirror, frameRotation, encodeWidth, encodeHeight) == 0) {
                if (sendingEnabled.get()) {
                    nativeSender.encodeCaptureFrame(captureTime);
                }
                if (renderingEnabled.get()) {
                    // Counter-rotates by the display rotation: 90 becomes 270, and 0 stays 0.
                    int displayRotation = (360 - EngineUtils.getDisplayRotationDegrees(context)) % 360;
                    nativeSender.renderCaptureFrame(0, 0, displayRotation, 7);
                }
            }
        }
        releaseBuffer(bufferIndex);
    }

    /**
     * Returns a buffer to the pool; out-of-range indexes, such as the -1 from a failed
     * obtainFreeBuffer, are ignored.
     */
    final void releaseBuffer(int index) {
        synchronized (bufferLock) {
            if (index >= 0 && index < NUM_FRAME_BUFFER) {
                bufferFree[index] = true;
            }
        }
    }

    void sendKeyFrameRequest() {
        threadChecker.checkThread();
        OrcTrace.info(TAG, "request key frame");
        nativeSender.requestKeyFrame();
    }

    /**
     * Picks a codec for the current encode size, records whether it is hardware and registers it
     * with the native sender; it returns the native result, which processCapturedFrame treats as
     * success only when it is 0.
     */
    final int registerCodec() {
        threadChecker.checkThread();
        codecType = EngineUtils.chooseEncoderType(context, encodeWidth, encodeHeight);
        hardwareCodec.set(EngineUtils.isHwCodecType(codecType));
        CodecConfigManager.getInstance().setCodecType(codecType);
        int cpuLevel;
        // CPU level 1 or 2 maps to 0, 3 or 4 maps to 1, and anything else maps to 2.
        switch (CpuUtil.getLevel()) {
            case 1:
            case 2:
                cpuLevel = 0;
                break;
            case 3:
            case 4:
                cpuLevel = 1;
                break;
            default:
                cpuLevel = 2;
                break;
        }
        String codecParams = "";
        encodeFlags = 0;
        // SVC layering applies only to codec type 1 with a protocol version above 0; otherwise an
        // empty parameter string is passed.
        if (protocolVersion > 0 && codecType == 1) {
            encodeFlags = 1;
            SvcParams params = new SvcParams();
            params.layerCount = 4;
            params.interval = 16;
            params.threshold = -1;
            codecParams = params.build();
        }
        CodecConfig config = CodecConfigManager.getInstance().getConfig();
        // A zero bitrate takes the config default, then any value is raised to at least the config
        // minimum.
        bitrate = bitrate == 0 ? config.defaultBitrate : bitrate;
        if (bitrate < config.minBitrate) {
            bitrate = config.minBitrate;
        }
        return nativeSender.registerSendCodec(codecType, encodeWidth, encodeHeight, frameRate, bitrate, AVC_RECOMMAND_MAX_PACKET_SIZE, cpuLevel, codecParams);
    }

    // Takes one of the two capture buffers, or -1 when both are in use
    final int obtainFreeBuffer() {
        synchronized (bufferLock) {
            for (int index = 0; index < NUM_FRAME_BUFFER; index++) {
                if (bufferFree[index]) {
                    bufferFree[index] = false;
                    return index;
                }
            }
            return -1;
        }
    }

    /**
     * Runs on the sender thread and fails with code 11 when the sender is disposed or has no
     * capturer; otherwise the capturer reports the outcome through switchHandler.
     */
    void switchCapturerCamera() {
        threadChecker.checkThread();
        OrcTrace.info(TAG, "switchCamera");
        if (disposed) {
            if (callback != null) {
                callback.onError(callbackId, 11, "switchCamera : Sender is dispose !");
            }
        } else if (capturer == null) {
            if (callback != null) {
                callback.onError(callbackId, 11, "switchCamera : capturer is null");
            }
        } else {
            capturer.setListener(switchHandler);
        }
    }

    /**
     * The setters below post a task to the sender thread and return at once; logIfFailed logs a
     * post that fails.
     */
    @Override
    public void refreshVideoCodec() {
        EngineUtils.logIfFailed(invoker.post(new CodecResetCheckTask(this)), TAG, "refreshVideoCodec");
    }

    @Override
    public void setProtocolVersion(int protocolVersion) {
        EngineUtils.logIfFailed(invoker.post(new ProtocolVersionTask(this, protocolVersion)), TAG, "setProtocolVersion");
    }

    @Override
    public void setVideoFormat(int codecType) {
        EngineUtils.logIfFailed(invoker.post(new FormatTask(this, codecType)), TAG, "setVideoFormat");
    }

    @Override
    public void setBitrate(int bitrate) {
        EngineUtils.logIfFailed(invoker.post(new BitrateTask(this, bitrate)), TAG, "setBitrate");
    }

    @Override
    public void requestKeyFrame() {
        EngineUtils.logIfFailed(invoker.post(new RestartSenderTask(this)), TAG, "requestKeyFrame");
    }

    @Override
    public void setRecTransport(long transport) {
        // Unlike the other setters, this one jumps ahead of queued tasks and blocks the caller
        // until the transport is set.
        LooperThread looperThread = invoker;
        RecTransportTask task = new RecTransportTask(this, transport);
        if (looperThread.released) {
            throw new RuntimeException("Tried to invoke while destroying the invoker.");
        }
        Handler handler = looperThread.handler;
        CountDownLatch latch = new CountDownLatch(1);
        handler.postAtFrontOfQueue(new LatchedRunnable(task, latch));
        EngineUtils.awaitUninterruptibly(latch);
    }

    @Override
    public boolean isStreamReady() {
        synchronized (stateLock) {
            return EngineUtils.isFrontCamera(encodeSession);
        }
    }

    @Override
    public int getStreamId() {
        synchronized (stateLock) {
            return encodeSession;
        }
    }

    @Override
    public void onRenderQuality(int rotation) {
        invoker.post(new IntStatusNotifier(this, rotation));
    }

    @Override
    public void onSourceRectInvalid(Rect rect) {
        invoker.post(new CropRectNotifier(this, rect));
    }

    @Override
    public void onDestRectInvalid(Rect rect) {
        invoker.post(new PreviewRectNotifier(this, rect));
    }

    @Override
    public void setPreviewView(SurfaceView view) {
        // viewLock is shared with onRending, so the renderer is never swapped while a frame is
        // being drawn; the old renderer is released before it is replaced.
        synchronized (viewLock) {
            if (renderer != null) {
                renderer.release();
            }

            if (view == null) {
                renderer = null;
            } else {
                renderer = new SurfaceRenderer(view, this);
            }
        }
    }

    @Override
    public void setRemoteFitSize(VideoSize remoteFitSize) {
        EngineUtils.logIfFailed(invoker.post(new RemoteFitSizeTask(this, remoteFitSize)), TAG, "setRemoteFitSize");
    }

    @Override
    public void enableSending(boolean enable) {
        OrcTrace.info(TAG, " enable sending -> " + enable);
        // Takes effect from the next frame, because the flag is read directly rather than through
        // a posted task.
        sendingEnabled.set(enable);
    }

    @Override
    public void enableRendering(boolean enable) {
        OrcTrace.info(TAG, " enable rending -> " + enable);
        renderingEnabled.set(enable);
    }

    @Override
    public void switchCamera() {
        EngineUtils.logIfFailed(invoker.post(new ReleaseTask(this)), TAG, "switchCamera");
    }

    @Override
    public boolean isSendingEnabled() {
        return sendingEnabled.get();
    }

    @Override
    public boolean isHardwareCodec() {
        return hardwareCodec.get();
    }

    @Override
    public boolean prepareSnapshot() {
        // The next onRending call consumes the request; the return value tells the caller whether
        // rendering is on.
        snapshotRequested.set(true);
        return renderingEnabled.get();
    }

    @Override
    public void setDeviceOrientation(int orientation) {
        deviceOrientation.set(orientation);
        OrcTrace.info(TAG, "device orientation->" + deviceOrientation.get());
    }

    @Override
    public void onRenderError(String param) {
        invoker.post(new StringStatusNotifier(this, param));
    }

    @Override
    public boolean start(boolean useFront, int width, int height, int fps) {
        return EngineUtils.logIfFailed(invoker.post(new StartTask(this, useFront, width, height, fps)), TAG, "start");
    }

    @Override
    public void onConfigChange(boolean softwareEnabled, boolean forceChange, boolean clientCodecEnabled) {
        EngineUtils.logIfFailed(invoker.post(new ConfigApplyTask(this, softwareEnabled, clientCodecEnabled)), TAG, "onChange");
    }

    @Override
    public void setAutoCrop(boolean enable) {
        // Only a real change sets sizeChanged, so the next kept frame recomputes the crop.
        if (this.autoCrop.compareAndSet(!enable, enable)) {
            sizeChanged = true;
            OrcTrace.info(TAG, "set video auto crop->" + autoCrop.get());
        }
    }

    @Override
    public void onRenderFailed() {
        invoker.post(new BlankStatusNotifier(this));
    }

    @Override
    public void stop() {
        EngineUtils.logIfFailed(invoker.post(new StopTask(this)), TAG, "stop");
    }

    @Override
    public void dispose() {
        try {
            LooperThread looperThread = invoker;
            DisposeTask task = new DisposeTask(this);
            // Queued behind pending tasks, unlike setRecTransport, and the caller waits until
            // disposal finishes; any exception, including the destroying check, is only logged.
            if (looperThread.released) {
                throw new RuntimeException("Tried to invoke while destroying the invoker.");
            }
            Handler handler = looperThread.handler;
            CountDownLatch latch = new CountDownLatch(1);
            handler.post(new LatchedRunnable(task, latch));
            EngineUtils.awaitUninterruptibly(latch);
        } catch (Exception e) {
            OrcTrace.error(TAG, e.getMessage());
        }
    }

    @Override
    public void setCallId(long callId) {
        invoker.post(new TimestampTask(this, callId));
    }

    @Override
    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    @Override
    public void setRenderMode(int mode) {
        this.renderMode = mode;
    }

    // Keeps the bit rate inside the configured range; runs on the sender thread.
    void applyVideoConfig(BitrateConfig config) {
        threadChecker.checkThread();
        bitrate = Math.max(config.minRate, Math.min(bitrate == 0 ? config.initRate : bitrate, config.maxRate));
        nativeSender.setBitrate(bitrate);
    }

    private final Object bufferLock = new Object();
    /**
     * Guarded by bufferLock; true means the matching frameBuffers entry is free to be filled by a
     * capture.
     */
    private boolean[] bufferFree = new boolean[NUM_FRAME_BUFFER];
    /**
     * processCapturedFrame hands the backing arrays of these buffers to the native sender.
     */
    ByteBuffer[] frameBuffers = new ByteBuffer[NUM_FRAME_BUFFER];
    final Object stateLock = new Object();
    ThreadChecker threadChecker;
    /**
     * The sender looper thread on which every posted task runs.
     */
    LooperThread invoker;

    @Override
    public int onEncoded(ByteBuffer frame, int size, byte frameType, byte level, long timeStamp, long encodeTime) {
        threadChecker.checkThread();
        if (frameBuffer == null || frameBuffer.capacity() < frame.capacity()) {
            frameBuffer = ByteBuffer.allocate(frame.capacity());
        }
        ((Buffer) frame).rewind();
        ((Buffer) frameBuffer).rewind();
        // Both buffers were rewound, so the whole incoming frame is copied from the start of
        // frameBuffer.
        frameBuffer.put(frame);
        encodedFrame.dataLength = size;
        encodedFrame.data = frameBuffer.array();
        encodedFrame.frameType = frameType;
        encodedFrame.layer = level;
        encodedFrame.timestamp = timeStamp;
        long preparePacketTime = SystemClock.elapsedRealtime();
        if (sendingEnabled.get()) {
            threadChecker.checkThread();
            if (encodedFrame.frameType == 1) {
                // frameSeq advances only on type 1 frames and wraps from 127 back to 0, so it
                // stays within 0..126.
                this.frameSeq++;
                if (frameSeq == 127) {
                    this.frameSeq = 0;
                }
            }
            encodedFrame.sequence = frameSeq;
            encodedFrame.codecType = (byte) this.encodeFlags;
            encodedFrame.important = false;
            encodedFrame.rotation = this.deviceOrientation.get();
            // Type 1 frames are always important; with SVC on, layers 0 and 1 are important as
            // well.
            if (encodedFrame.frameType == 1 ||
                    (protocolVersion > 0) && ((encodeFlags & 1) != 0) &&
                            (encodedFrame.layer == 0 || encodedFrame.layer == 1)) {
                encodedFrame.important = true;
            }

            // Leaves 24 bytes of headroom for the header that packHeader adds.
            if (encodeBuffer == null || encodeBuffer.length < encodedFrame.data.length + 24) {
                encodeBuffer = ByteBuffer.allocate(encodedFrame.data.length + 24).array();
            }

            int packedSize = HeaderPacker.packHeader(encodedFrame, encodeBuffer, protocolVersion);

            if (engine != null) {
                // Important frames go out with priority 2 and the rest with 0; sentFrameCount
                // counts only frames actually handed to the engine.
                engine.sendVideoPacket(encodeBuffer, packedSize, encodedFrame.important ? 2 : 0);
                sentFrameCount++;
            }
        }
        // Timing is logged for the first five encoded frames only.
        if (logCount < 5) {
            long end = SystemClock.elapsedRealtime();
            OrcTrace.info(TAG, "Total: " + (end - timeStamp) +
                    " encTime:" + encodeTime +
                    " sendTime:" + (end - preparePacketTime));
            logCount++;
        }

        return 0;
    }

    @Override
    public int onRending(ByteBuffer buffer, int size, int rotation, int width, int height, long timeStamp, long decodeTime) {
        threadChecker.checkThread();
        // onConnected fires once, on the first rendered frame.
        if (firstFrameReported == false && callback != null) {
            callback.onConnected(callbackId);
            firstFrameReported = true;
        }
        synchronized (viewLock) {
            if (renderer != null) {
                ByteBuffer surfaceBuffer = renderer.obtainBuffer(width, height);
                surfaceBuffer.put(buffer);
                renderer.render();
            }
        }
        // compareAndSet consumes exactly one snapshot request; the saved path goes to onStatus, or
        // false with null when the path is empty.
        if (snapshotRequested.compareAndSet(true, false)) {
            threadChecker.checkThread();
            String filePath = SnapshotSaver.save(context, buffer, width, height, rotation);
            if (callback != null && !TextUtils.isEmpty(filePath)) {
                callback.onStatus(callbackId, true, filePath);
            } else if (callback != null) {
                callback.onStatus(callbackId, false, null);
            }
        }
        return 0;
    }
}
