/*
 * Runnable whose only action, when run, is calling switchCapturerCamera on its owner.
 */
package com.netease.nrtc.video2.media;

final class ReleaseTask implements Runnable {
    private CaptureFactory owner;
    ReleaseTask(CaptureFactory owner) {
        this.owner = owner;
    }
    @Override
    public final void run() {
        owner.switchCapturerCamera();
    }
}
