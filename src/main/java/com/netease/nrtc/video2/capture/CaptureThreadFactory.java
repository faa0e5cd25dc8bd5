/*
 * Callable that wraps a given Handler in a new CaptureThread, so code that runs Callables can
 * perform the creation.
 */
package com.netease.nrtc.video2.capture;

import android.os.Handler;

import java.util.concurrent.Callable;

public final class CaptureThreadFactory implements Callable {

    private Handler handler;

    public CaptureThreadFactory(Handler handler) {
        this.handler = handler;
    }

    @Override
    public final Object call() {
        // The byte argument only selects the package-private constructor.
        return new CaptureThread(this.handler, (byte)0);
    }
}
