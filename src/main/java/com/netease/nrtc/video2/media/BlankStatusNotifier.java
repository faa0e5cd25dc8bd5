/*
 * Runnable that reports code 22 with a single-space message through the owner's callback, and does
 * nothing when no callback is set.
 */
package com.netease.nrtc.video2.media;

final class BlankStatusNotifier implements Runnable {
    private CaptureFactory owner;
    BlankStatusNotifier(CaptureFactory owner) {
        this.owner = owner;
    }
    @Override
    public final void run() {
        if (this.owner.callback != null) {
            this.owner.callback.onError(this.owner.callbackId, 22, " ");
        }
    }
}
