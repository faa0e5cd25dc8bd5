/*
 * Runnable whose only action is asking its owner to send a key frame request.
 */
package com.netease.nrtc.video2.media;

final class RestartSenderTask implements Runnable {
    private CaptureFactory owner;
    RestartSenderTask(CaptureFactory owner) {
        this.owner = owner;
    }
    @Override
    public final void run() {
        this.owner.sendKeyFrameRequest();
    }
}
