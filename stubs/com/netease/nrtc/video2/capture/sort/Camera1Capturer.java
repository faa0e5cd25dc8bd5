/*
 * Stand-in for the camera capturer (android.hardware.Camera): there is no camera image here. It
 * takes the camera's facing and orientation from Camera.getCameraInfo and, on the capture thread,
 * produces a grey I420 frame of the asked size at the asked rate. Switching moves to the next
 * camera.
 */
package com.netease.nrtc.video2.capture.sort;

import android.content.Context;
import android.hardware.Camera;
import android.os.SystemClock;

import com.netease.nrtc.video2.capture.CameraCapturer;
import com.netease.nrtc.video2.capture.CaptureFrameListener;
import com.netease.nrtc.video2.capture.CaptureListener;
import com.netease.nrtc.video2.capture.CaptureSettings;
import com.netease.nrtc.video2.capture.CaptureThread;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * The same grey buffer goes out with every frame, and only the facing and orientation come from
 * Camera.getCameraInfo, whereas a real Camera1 capture hands over a new preview image each time.
 */
public final class Camera1Capturer extends CameraCapturer implements Runnable {
    private final CaptureListener listener;
    private volatile int index;
    private CaptureThread thread;
    private CaptureFrameListener frameListener;
    private ByteBuffer frame;
    private int width;
    private int height;
    private int interval;
    private volatile boolean capturing;

    public Camera1Capturer(int index, CaptureListener listener) {
        this.index = index;
        this.listener = listener;
    }

    @Override
    public int start(Context context, CaptureThread captureThread, int width, int height, int frameRate,
                     CaptureFrameListener frameListener) {
        if (capturing || frameRate <= 0) {
            return -1;
        }
        this.thread = captureThread;
        this.frameListener = frameListener;
        this.width = width;
        this.height = height;
        this.interval = 1000 / frameRate;
        byte[] grey = new byte[width * height * 3 / 2];
        Arrays.fill(grey, (byte) 128);
        this.frame = ByteBuffer.wrap(grey);
        capturing = true;
        thread.handler.post(new Runnable() {
            @Override
            public void run() {
                Camera1Capturer.this.frameListener.onStateChanged(true);
                listener.onCaptureStart();
            }
        });
        thread.handler.post(this);
        return 0;
    }

    // one frame, then the next one is due
    @Override
    public void run() {
        if (capturing) {
            Camera.CameraInfo info = info();
            boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            frameListener.onFrame(frame, width, height, info.orientation, frame.capacity(), front, SystemClock.elapsedRealtime());
            thread.handler.postDelayed(this, interval);
        }
    }

    private Camera.CameraInfo info() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return info;
    }

    @Override
    public void awaitStop() throws InterruptedException {
        if (thread == null) {
            return;
        }
        capturing = false;
        final CountDownLatch stopped = new CountDownLatch(1);
        thread.handler.removeCallbacks(this);
        thread.handler.post(new Runnable() {
            @Override
            public void run() {
                stopped.countDown();
            }
        });
        stopped.await();
    }

    @Override
    public int getCameraId() {
        return index;
    }

    @Override
    public void release() {
        capturing = false;
        if (thread != null) {
            thread.handler.removeCallbacks(this);
            thread = null;
            listener.onCaptureStop();
        }
    }

    // Switches to the next camera and reports to the handler.
    @Override
    public void setListener(final CaptureSettings handler) {
        if (Camera.getNumberOfCameras() < 2 || !capturing) {
            handler.setDeviceId("no camera to switch to");
            return;
        }
        thread.handler.post(new Runnable() {
            @Override
            public void run() {
                // Switching only moves the index and reports the new facing here, with no Camera
                // opened or released, whereas with android.hardware.Camera another camera can be
                // used only after the open one is released.
                index = (index + 1) % Camera.getNumberOfCameras();
                frameListener.onStateChanged(true);
                handler.setEnabled(info().facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
            }
        });
    }
}
