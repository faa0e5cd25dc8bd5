/*
 * Runnable that reports code 21 through the owner's callback, passing the rectangle as
 * Rect.flattenToString text, and is skipped when no callback is set.
 */
package com.netease.nrtc.video2.media;

import android.graphics.Rect;

final class PreviewRectNotifier implements Runnable {
    private CaptureFactory owner;
    private Rect bounds;
    PreviewRectNotifier(CaptureFactory owner, Rect bounds) {
        this.owner = owner;
        this.bounds = bounds;
    }
    @Override
    public final void run() {
        if (this.owner.callback != null) {
            this.owner.callback.onError(this.owner.callbackId, 21, this.bounds.flattenToString());
        }
    }
}
