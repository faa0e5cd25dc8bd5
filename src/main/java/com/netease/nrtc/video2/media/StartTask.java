/*
 * Starts camera capture on the sender thread. It refuses when the sender is disposed or already
 * capturing, creates a capturer for the chosen facing and starts it on the camera thread with the
 * frame listener. Only a successful start updates the frame rate and enables codec-config updates.
 */
package com.netease.nrtc.video2.media;

import com.netease.nrtc.engine.EngineUtils;
import com.netease.nrtc.trace.OrcTrace;
import com.netease.nrtc.util.config.CodecConfigManager;
import com.netease.nrtc.video2.capture.CameraCapturer;

final class StartTask implements Runnable {
    StartTask(CaptureFactory sender, boolean useFront, int width, int height, int fps) {
        this.sender = sender;
        this.front = useFront;
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    private CaptureFactory sender;
    private boolean front;
    private int width;
    private int height;
    private int fps;

    public final void run() {
        sender.threadChecker.checkThread();
        OrcTrace.info("VideoSender", "start");
        // A disposed or running sender only logs, with no error callback.
        if (sender.disposed) {
            OrcTrace.error("VideoSender", "startSend : Sender is dispose !");
        } else if (sender.capturer != null) {
            OrcTrace.error("VideoSender", "startSend : Capturer is running!");
        } else {
            // Facing 1 is requested when front is set, otherwise 0.
            String deviceName = EngineUtils.getCameraInfoByFacing(front ? 1 : 0);
            OrcTrace.info("VideoSender", "startSend on camera : " + deviceName);
            sender.capturer = CameraCapturer.create(deviceName, sender.cameraCallback);
            // A failed creation or start reports error code 2; a failed start clears
            // sender.capturer.
            if (sender.capturer == null) {
                OrcTrace.error("VideoSender", "startSend : create capturer failed");
                if (sender.callback != null) {
                    sender.callback.onError(sender.callbackId, 2, "startSend : create capturer failed");
                }
            } else {
                int ret = sender.capturer.start(sender.context, sender.cameraThread, width, height, fps, sender.captureListener);
                if (ret != 0) {
                    sender.capturer.release();
                    sender.capturer = null;
                    if (sender.callback != null) {
                        sender.callback.onError(sender.callbackId, 2, "startSend : start capture failed");
                    }
                } else {
                    // frameRate feeds registerCodec, and targetFps drives the frame dropping in
                    // processCapturedFrame.
                    sender.frameRate = fps;
                    sender.fpsCounter.targetFps = sender.frameRate;
                    CodecConfigManager.getInstance().setEnabled(sender, true);
                }
            }
        }
    }
}
