/*
 * Runnable that reports code 23 with the given message through the owner's callback, and does
 * nothing when that callback is null.
 */
package com.netease.nrtc.video2.media;

final class StringStatusNotifier implements Runnable {
    private CaptureFactory owner;
    private String message;
    StringStatusNotifier(CaptureFactory owner, String message) {
        this.owner = owner;
        this.message = message;
    }
    @Override
    public final void run() {
        if (this.owner.callback != null) {
            this.owner.callback.onError(this.owner.callbackId, 23, this.message);
        }
    }
}
