/*
 * Wraps the Handler of a capture looper thread and quits that looper only when called on the
 * looper's own thread after released has been set, as CaptureThreadRelease does.
 */
package com.netease.nrtc.video2.capture;

import android.os.Handler;
import android.util.Log;

public final class CaptureThread {
    public final Handler handler;

    /**
     * Not volatile; CaptureThreadRelease writes it on the looper thread just before quitThread
     * reads it there.
     */
    public boolean released;

    private CaptureThread(Handler handler) {
        this.released = false;
        this.handler = handler;
    }

    CaptureThread(Handler handler, byte ambiguousBitProblem) {
        this(handler);
    }

    public void quitThread() {
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            Log.e("CaptureHelper", "Wrong thread.");
            return;
        }
        if (!released) {
            Log.e("CaptureHelper", "Unexpected release.");
            return;
        }
        handler.getLooper().quit();
    }
}
