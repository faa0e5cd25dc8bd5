/*
 * Tears the sender down on its looper thread. It detaches the preview, stops and releases any
 * capturer, drops the native reference and releases the camera thread, then marks the sender
 * disposed and releases the invoker.
 */
package com.netease.nrtc.video2.media;

import com.netease.nrtc.engine.EngineUtils;
import com.netease.nrtc.trace.OrcTrace;
import com.netease.nrtc.util.config.CodecConfigManager;
import com.netease.nrtc.video2.capture.CaptureThread;
import com.netease.nrtc.video2.capture.CaptureThreadRelease;

import java.util.concurrent.CountDownLatch;

final class DisposeTask implements Runnable {
    DisposeTask(CaptureFactory sender) {
        this.sender = sender;
    }

    private CaptureFactory sender;

    public final void run() {
        // A second dispose only logs, but still sets disposed and releases the invoker again.
        if (sender.disposed) {
            OrcTrace.error("VideoSender", "is already dispose");
        } else {
            sender.setPreviewView(null);
            // Runs the same stop sequence as StopTask, but only when a capturer exists.
            if (sender.capturer != null) {
                sender.threadChecker.checkThread();
                OrcTrace.info("VideoSender", "stop");
                CodecConfigManager.getInstance().setEnabled(sender, false);
                if (sender.disposed) {
                    OrcTrace.error("VideoSender", "stopSend : Sender is dispose !");
                }
                if (sender.capturer == null) {
                    OrcTrace.error("VideoSender", "stopSend : capturer is null");
                } else {
                    try {
                        sender.capturer.awaitStop();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    sender.capturer.release();
                    sender.capturer = null;
                }
            }
            // Drops the native reference taken in the constructor.
            sender.nativeSender.releaseRef();
            CaptureThread cameraThread = sender.cameraThread;
            // Releases the camera thread directly when already on it; otherwise releases it at the
            // front of its queue and waits, so it is gone before disposal finishes.
            if (cameraThread.handler.getLooper().getThread() == Thread.currentThread()) {
                cameraThread.released = true;
                cameraThread.quitThread();
            } else {
                CountDownLatch latch = new CountDownLatch(1);
                cameraThread.handler.postAtFrontOfQueue(new CaptureThreadRelease(cameraThread, latch));
                EngineUtils.awaitUninterruptibly(latch);
            }
            OrcTrace.info("VideoSender", "statistics -> (send:" + sender.sentFrameCount + ")");
        }
        sender.disposed = true;
        sender.invoker.release();
    }
}
