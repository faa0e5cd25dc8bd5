/*
 * Hosts a camera preview on an OpenGL ES 2.0 surface and draws it only when the renderer is asked
 * to. The constructor starts a handler thread and wraps its looper in a PreviewHandler, which
 * sends every message back to this view's handleMessage on that thread. When a MSG_SET_TEXTURE
 * message brings a SurfaceTexture, the view listens for its frames and then, on the handler
 * thread, starts the camera preview, waits one second, configures capture and signals the capture
 * parameters. Each new frame asks for a render and, once per pause cycle, registers this view as
 * the camera's preview callback. setPreviewSize stores an aspect ratio that onMeasure uses to size
 * the view, and the camera manager, window manager and capture parameters must be set before the
 * texture message is handled.
 */
package com.netease.livestreamingFilter.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.WindowManager;

import com.netease.LSMediaCapture.MediaCapturePara;
import com.netease.LSMediaCapture.VideoCameraManager;
import com.netease.livestreamingFilter.render.FilterRenderer;
import com.netease.livestreamingFilter.render.FrameMessageListener;
import com.netease.livestreamingFilter.effect.EffectManager;

public class CameraSurfaceView extends BaseGLSurfaceView implements SurfaceTexture.OnFrameAvailableListener, Camera.PreviewCallback, FrameMessageListener {

    private static final String TAG = "CameraSurfaceView";

    public static final int FLAG_NONE = 0;
    public static final int FLAG_VALUE_1 = 0x01;
    public static final int FLAG_ZERO = 0;
    public static final int FLAG_ONE = 1;
    public static final int FLAG_TWO = 2;
    public static final int FLAG_FOUR = 4;
    public static final int FLAG_EIGHT = 8;
    public static final int FLAG_SIXTEEN = 16;
    public static final int FLAG_THIRTY_TWO = 32;
    public static final int FLAG_SIX = 6;
    public static final int FLAG_VALUE_2 = 2;

    /**
     * Static, so every instance shares this counter; resetSession sets it back to zero.
     */
    private static int sessionCount =  FLAG_NONE;

    private int surfaceWidth;
    private int surfaceHeight;
    private float aspectRatio;
    private OnDrawFrameListener onDrawFrameListener;

    /**
     * Runs on the looper given to it and hands every message to the listener. The listener's
     * handleMessage therefore runs on that looper's thread, not on the UI thread.
     */
    public static class PreviewHandler extends  Handler {

        public final static int MSG_SET_TEXTURE = 1001;
        public final static int MSG_FRAME_DATA = 1002;

        private FrameMessageListener listener;

        public PreviewHandler(Looper looper, FrameMessageListener listener) {
            super(looper);
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            listener.handleMessage(msg);
        }
    }

    private PreviewHandler handler;
    private FilterRenderer renderer;
    private HandlerThread handlerThread;

    private VideoCameraManager videoCameraManager;
    private WindowManager windowManager;
    private MediaCapturePara mediaCapturePara;

    /**
     * The EffectManager singleton, taken from getInstance only after init(this) has run in
     * initView.
     */
    public EffectManager effectManager;

    public class DeviceEntry {
        public DeviceEntry(String model, int api) {
            this.model = model;
            this.api = api;
        }
        public String getModel() {
            return model;
        }
        public int getApi() {
            return api;
        }
        private String model;
        private int api;
    }

    public class ModelEntry {
        public ModelEntry(String model, int api) {
            this.model = model;
            this.api = api;
        }

        public String getModel() {
            return model;
        }
        public int getApi() {
            return api;
        }
        private String model;
        private int api;
    }

    /**
     * Each entry pairs a device model string with one API level, and a device matches an entry
     * only when both are equal.
     */
    DeviceEntry [] deviceWhitelist = {
            new DeviceEntry("SM-N9009", 19),
            new DeviceEntry("XT1060", 19),
            new DeviceEntry("HTC E9pw", 21),
            new DeviceEntry("OPPO R7t", 19),
            new DeviceEntry("HONOR H30-L01", 19),
            new DeviceEntry("SM-G9008V", 21),
            new DeviceEntry("Nexus 9", 22),
            new DeviceEntry("HTC_D820u", 19),
            new DeviceEntry("HTC M9w", 21),
            new DeviceEntry("Coolpad 8675-W00", 19),
            new DeviceEntry("MI 4C", 19),
            new DeviceEntry("Redmi Note 2", 21),
    };

    ModelEntry [] specialDevices = {
            new ModelEntry("L39h", 19),
    };

    private  boolean isWhitelisted = false;
    /**
     * Lets onFrameAvailable register the preview callback once. pauseRendering, stopRendering,
     * resetSession and resetPreviewCallback clear it, so the next frame registers again.
     */
    private boolean previewCallbackSet = false;

    private int cameraWidth = 0;
    private int cameraHeight = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private volatile boolean renderPaused = false;
    private boolean screenShotEnabled = false;
    private String screenShotPath = null;

    public int logLevel;
    /**
     * Passed to the effect manager both in setMediaCapturePara and in setStaticTimeInterval.
     */
    public int timeInterval = 1;

    public boolean isDeviceInWhitelist() {
        String model = android.os.Build.MODEL;
        int api = android.os.Build.VERSION.SDK_INT;

        boolean bInWhitelist = true;

        int listsize = deviceWhitelist.length;
        for (int i = 0; i < listsize; ++i) {
            String whiteModel = deviceWhitelist[i].getModel();
            int whiteApi = deviceWhitelist[i].getApi();

            if (model.equals(whiteModel) && api == whiteApi) {
                bInWhitelist = true;
            }
        }

        return bInWhitelist;
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CameraSurfaceView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Order matters here. The EGL client version must be set before setRenderer, the handler
     * thread must be started before getLooper or no looper is returned, and the render mode can
     * only be set once a renderer is attached.
     */
    private void initView(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            isWhitelisted = true;
        }

        isWhitelisted = isDeviceInWhitelist();

        EffectManager.init(this);

        effectManager = EffectManager.getInstance();

        this.setEGLContextClientVersion(2);
        handlerThread = new HandlerThread("CameraHandlerThread");
        handlerThread.start();

        // Passing this view as the listener sends handler messages to this class's handleMessage
        // on the camera handler thread.
        handler = new PreviewHandler(handlerThread.getLooper(), this);

        renderer = new FilterRenderer(this);
        if(renderer != null){
            renderer.setLogLevel(logLevel);
        }
        setRenderer(renderer);
        // In this mode a frame is drawn only after requestRender, which onFrameAvailable calls
        // once for each camera frame.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public void setScreenShotPath(String filePath) {
        screenShotPath = filePath;
    }

    public void enableScreenShot() {
        screenShotEnabled = true;
    }

    public void setVideoCameraManager(VideoCameraManager cameraManager) {
        videoCameraManager = cameraManager;
    }

    public void setWindowManager(WindowManager mgr) {
        windowManager = mgr;
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public void setCameraSize(int width, int height) {
        cameraWidth = width;
        cameraHeight = height;
    }

    /**
     * Hands both the parameters and the current timeInterval to the effect manager, which the
     * constructor has already set, so the two stay in sync.
     */
    public void setMediaCapturePara(MediaCapturePara capturePara) {
        mediaCapturePara = capturePara;
        effectManager.setMediaCapturePara(mediaCapturePara);
        effectManager.setTimeInterval(timeInterval);
    }

    public MediaCapturePara getMediaCapturePara() {
        return mediaCapturePara;
    }

    public void resetPreviewCallback() {
        previewCallbackSet = false;
    }

    public void pauseRendering() {
        renderPaused = true;
        previewCallbackSet = false;
    }

    /**
     * Has the same effect as pauseRendering, but also zeroes the static sessionCount, which
     * affects every instance.
     */
    public void resetSession() {
        sessionCount = FLAG_ZERO;
        renderPaused = true;
        previewCallbackSet = false;
    }

    public void stopRendering() {
        renderPaused = true;
        previewCallbackSet = false;
    }

    /**
     * Does not register the preview callback again at once; the next onFrameAvailable does it
     * because the pause cleared previewCallbackSet.
     */
    public void resumeRendering() {
        renderPaused = false;
        renderer.resume();
    }

    public FilterRenderer getRenderer() {
        return renderer;
    }

    public PreviewHandler getPreviewHandler() {
        return handler;
    }

    public boolean isSupported() {
        return isWhitelisted;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Drops anything still queued on the camera handler, including a camera start posted but not
     * yet run. The release is queued to the GL thread, where the renderer's context is current,
     * before super.onPause pauses that thread.
     */
    @Override
    public void onPause() {
        handler.removeCallbacksAndMessages(null);
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.release();
            }
        });
        super.onPause();
    }

    /**
     * Once the looper has quit, this view's handler can no longer handle MSG_SET_TEXTURE, and only
     * initView creates a handler thread. Interrupting the thread also breaks the one-second sleep
     * in the camera start runnable.
     */
    public void releaseHandlerThread() {
        handler.removeCallbacksAndMessages(null);
        if (!handlerThread.isInterrupted()) {
            try {
                handlerThread.quit();
                handlerThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setFilter(int n) {
        renderer.setFilter(n);
    }

    public void setFilterIntensity(int intensity){
        renderer.setFilterIntensity(intensity);
    }

    /**
     * Kept on the view as well, because onFrameAvailable logs its error only when the level is
     * above 1.
     */
    public void setLogLevel(int logLevel){
        this.logLevel = logLevel;
        renderer.setLogLevel(logLevel);
    }

    public void setStaticTimeInterval(int staticsInterval) {
        // The interval is always one, whatever the argument
        timeInterval = 1;
        effectManager.setTimeInterval(timeInterval);
    }

    /**
     * Runs for each new camera frame. requestRender schedules one draw on the GL thread. If the
     * camera is not there yet, the flag stays false, so the next frame tries the registration
     * again.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        this.requestRender();

        if (!previewCallbackSet) {
            boolean condition = videoCameraManager != null &&
                videoCameraManager.getCamera() != null;

            if (condition) {
                videoCameraManager.getCamera().setPreviewCallback(this);
                previewCallbackSet = true;
            } else {
                if (logLevel > 1){
                    Log.i(TAG, "netease livestreaming:error:onFrameAvailable error");
                }
            }
        }
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {

    }

    /**
     * Runs on the camera handler thread. For MSG_SET_TEXTURE, msg.obj must be a SurfaceTexture.
     * The start sequence is posted to the same handler, so it runs after this message returns,
     * with the frame listener already set.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case PreviewHandler.MSG_SET_TEXTURE:
                final SurfaceTexture surfaceTexture = (SurfaceTexture) msg.obj;
                surfaceTexture.setOnFrameAvailableListener(this);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Needs videoCameraManager, windowManager and mediaCapturePara to be set
                        // beforehand, or this runnable throws a NullPointerException on the
                        // handler thread.
                        videoCameraManager.startPreview(surfaceTexture);
                        cameraWidth = videoCameraManager.getCameraWidth();
                        cameraHeight = videoCameraManager.getCameraHeight();

                        // Capture frame rate depends on the camera resolution
                        int frameRate = 20;
                        // Worked values: 800x600 gives 25, 640x480 gives 20, 320x240 gives 15, and
                        // any other size keeps the default of 20.
                        if (cameraWidth == 800 && cameraHeight == 600) {
                            frameRate = 25;
                        }
                        if (cameraWidth == 640 && cameraHeight == 480) {
                            frameRate = 20;
                        } else if (cameraWidth == 320 && cameraHeight == 240) {
                            frameRate = 15;
                        }

                        // Blocks the handler thread for one second before capture is configured.
                        // If interrupted, for example by releaseHandlerThread, it restores the
                        // interrupt flag and returns without configuring or notifying.
                        try {
                            Thread.sleep(1000);
                        } catch (
                            InterruptedException e) {
                            e.printStackTrace();
                            Thread.currentThread().interrupt();
                            return;
                        }
                        // The rotation comes from the default display at this moment, so it
                        // reflects the screen orientation when the camera starts.
                        videoCameraManager.configureCapture(cameraWidth, cameraHeight, windowManager.getDefaultDisplay().getRotation(), frameRate);

                        // Comes last, so listeners hear only after preview and capture are both
                        // configured.
                        mediaCapturePara.notifyCameraReady();
                    }
                });
                break;
            case PreviewHandler.MSG_FRAME_DATA:
                final byte[] frame = (byte[]) msg.obj;

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Orients the preview to the screen before taking the ratio. For a 640x480 preview on a
     * 1080x1920 portrait screen, the oriented size is 480x640 and aspectRatio is 640/480, about
     * 1.333. On a landscape screen the ratio would be 0.75. The stored size then becomes the
     * screen size, which measureWidth and measureHeight use as bounds, and requestLayout triggers
     * onMeasure.
     */
    @Override
    public void setPreviewSize(int previewWidth, int previewHeight) {
        int widthPixels = getResources().getDisplayMetrics().widthPixels;
        int heightPixels = getResources().getDisplayMetrics().heightPixels;

        if (widthPixels < heightPixels) {
            surfaceWidth = previewWidth < previewHeight ? previewWidth : previewHeight;
            surfaceHeight = previewWidth < previewHeight ? previewHeight : previewWidth;
        } else {
            surfaceWidth = previewWidth > previewHeight ? previewWidth : previewHeight;
            surfaceHeight = previewWidth > previewHeight ? previewHeight : previewWidth;
        }
        aspectRatio = ((float)surfaceHeight) / surfaceWidth;

        surfaceWidth = widthPixels;
        surfaceHeight = heightPixels;

        requestLayout();
    }

    /**
     * Until setPreviewSize has run, both sizes are zero and the default measuring applies.
     * Otherwise the view keeps aspectRatio and covers the available box in both directions, so one
     * side may go past it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);

        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        if (surfaceWidth > 0 && surfaceHeight > 0) {
            int width;
            int height;
            int heightResult = (int)(measureWidth(widthSpecSize, widthSpecMode) * aspectRatio);
            if (heightSpecMode != MeasureSpec.UNSPECIFIED && heightResult > heightSpecSize) {
                int widthResult = (int)(heightSpecSize / aspectRatio);
            }
            // Example: EXACTLY 1080x1920 with a ratio of 1.333. Since 1920/1080 is about 1.778,
            // which is greater than 1.333, height is 1920 and width is 1920/1.333, which is 1440,
            // wider than the 1080 offered.
            if (1.0 * measureHeight(heightSpecSize, heightSpecMode) / measureWidth(widthSpecSize, widthSpecMode) > aspectRatio) {
                height = measureHeight(heightSpecSize, heightSpecMode);
                width = (int)(height / aspectRatio);
            } else {
                width = measureWidth(widthSpecSize, widthSpecMode);
                height = (int)(width * aspectRatio);
            }

            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * EXACTLY gives the spec size, UNSPECIFIED gives surfaceWidth, and AT_MOST or any other mode
     * gives the smaller of the two. For example, AT_MOST 720 with surfaceWidth 1080 gives 720.
     */
    protected int measureWidth(int measureSpec, int specMode) {
        int result;
        switch (specMode) {
            case MeasureSpec.EXACTLY:
                result = measureSpec;
                break;
            case MeasureSpec.UNSPECIFIED:
                result = surfaceWidth;
                break;
            case MeasureSpec.AT_MOST:
            default:
                result = Math.min(measureSpec, surfaceWidth);
                break;
        }
        return result;
    }

    /**
     * Follows the same rules as measureWidth, using surfaceHeight as the bound.
     */
    protected int measureHeight(int measureSpec, int specMode) {
        int result;
        switch (specMode) {
            case MeasureSpec.EXACTLY:
                result = measureSpec;
                break;
            case MeasureSpec.UNSPECIFIED:
                result = surfaceHeight;
                break;
            case MeasureSpec.AT_MOST:
            default:
                result = Math.min(measureSpec, surfaceHeight);
                break;
        }
        return result;
    }

    public interface OnDrawFrameListener {
        void onFrame(byte[] bytes, Camera camera, int textureId, int rotation);
    }

    /**
     * Replaces any listener set before, since only one is held.
     */
    public void setOnDrawFrameListener(OnDrawFrameListener onDrawFrameListener) {
        this.onDrawFrameListener = onDrawFrameListener;
    }

    public EffectManager getEffectManager() {
        return effectManager;
    }
}
