/*
 * A Callable that builds the sender, so CaptureFactory.create can run construction on the new
 * sender looper thread and wait for the result; the zero byte only selects the package-visible
 * constructor.
 */
package com.netease.nrtc.video2.media;

import android.content.Context;

import com.netease.nrtc.engine.EngineConfig;
import com.netease.nrtc.util.thread.LooperThread;
import com.netease.nrtc.video2.engine.EngineListener;

import java.util.concurrent.Callable;

final class SenderFactory implements Callable {
    SenderFactory(Context context, LooperThread invoker, EngineConfig engine, EngineListener callback) {
        this.context = context;
        this.invoker = invoker;
        this.engine = engine;
        this.callback = callback;
    }

    private Context context;
    private LooperThread invoker;
    private EngineConfig engine;
    private EngineListener callback;

    public final Object call() {
        return new CaptureFactory(context, invoker, engine, callback, (byte) 0);
    }
}
