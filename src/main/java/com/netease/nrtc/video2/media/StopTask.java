/*
 * Stops capture on the sender thread: codec-config updates are turned off first, then any capturer
 * is awaited, released and cleared so a later start can create a new one.
 */
package com.netease.nrtc.video2.media;

import com.netease.nrtc.trace.OrcTrace;
import com.netease.nrtc.util.config.CodecConfigManager;

final class StopTask implements Runnable {
    StopTask(CaptureFactory sender) {
        this.sender = sender;
    }

    private CaptureFactory sender;

    public final void run() {
        sender.threadChecker.checkThread();
        OrcTrace.info("VideoSender", "stop");
        CodecConfigManager.getInstance().setEnabled(sender, false);
        // A disposed sender is only logged; the stop still goes ahead.
        if (sender.disposed) {
            OrcTrace.error("VideoSender", "stopSend : Sender is dispose !");
        }
        if (sender.capturer == null) {
            OrcTrace.error("VideoSender", "stopSend : capturer is null");
        } else {
            try {
                // Waits for the capturer to stop before releasing it; an interrupt is printed and
                // the release still happens.
                sender.capturer.awaitStop();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            sender.capturer.release();
            sender.capturer = null;
        }
    }
}
