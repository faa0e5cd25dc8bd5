/*
 * Callable that builds a LooperThread from a tag and handler; LooperThread.create passes it to
 * EngineUtils.postAndGet with that same handler and casts the result.
 */
package com.netease.nrtc.util.thread;

import android.os.Handler;

import java.util.concurrent.Callable;

final class LooperFactory implements Callable {

    private Handler handler;
    private String tag;

    LooperFactory(String tag, Handler handler) {
        this.tag = tag;
        this.handler = handler;
    }

    @Override
    public final Object call() {
        // The byte argument only selects the package-private constructor; its value is ignored.
        return new LooperThread(tag, handler, (byte)0);
    }
}
