/*
 * Reports a finished camera switch on the sender thread through onError with code 10, passing the
 * flag as text; nothing happens when no callback is set.
 */
package com.netease.nrtc.video2.media;

import com.netease.nrtc.trace.OrcTrace;

final class CameraSwitchDoneTask implements Runnable {
    CameraSwitchDoneTask(CameraSwitchListener listener, boolean front) {
        this.listener = listener;
        this.front = front;
    }

    private CameraSwitchListener listener;
    private boolean front;

    public final void run() {
        OrcTrace.info("VideoSender", "onCameraSwitchDone :front=" + front);
        if (listener.sender.callback != null) {
            listener.sender.callback.onError(listener.sender.callbackId, 10, Boolean.toString(front));
        }
    }
}
