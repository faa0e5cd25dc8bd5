/*
 * Reports a failed camera switch on the sender thread as onError code 11 with the given text, the
 * same code switchCapturerCamera uses; skipped when no callback is set.
 */
package com.netease.nrtc.video2.media;

import com.netease.nrtc.trace.OrcTrace;

final class CameraSwitchErrorTask implements Runnable {
    CameraSwitchErrorTask(CameraSwitchListener listener, String error) {
        this.listener = listener;
        this.error = error;
    }

    private CameraSwitchListener listener;
    private String error;

    public final void run() {
        OrcTrace.info("VideoSender", "onCameraSwitchError :" + error);
        if (listener.sender.callback != null) {
            listener.sender.callback.onError(listener.sender.callbackId, 11, error);
        }
    }
}
