/*
 * Runnable that hands an integer to the owner's callback through onQuality, tagged with the
 * owner's callbackId; nothing happens without a callback.
 */
package com.netease.nrtc.video2.media;

final class IntStatusNotifier implements Runnable {
    private CaptureFactory owner;
    private int value;
    IntStatusNotifier(CaptureFactory owner, int value) {
        this.owner = owner;
        this.value = value;
    }
    @Override
    public final void run() {
        if (this.owner.callback != null) {
            this.owner.callback.onQuality(this.owner.callbackId, this.value);
        }
    }
}
