/*
 * Owns a HandlerThread and its Handler, so work can be posted to one dedicated looper thread that
 * can later be shut down. create starts the thread and builds the wrapper through a LooperFactory,
 * post queues tasks, and release quits the looper. release must end up on the looper thread: it
 * quits directly when already there, and otherwise posts a ReleaseTask and blocks on a latch.
 * quitLooper refuses unless it is on the looper thread and released is already true, so the flag
 * must be set before it runs.
 */
package com.netease.nrtc.util.thread;

import android.os.Handler;
import android.os.HandlerThread;

import com.netease.nrtc.engine.EngineUtils;
import com.netease.nrtc.trace.OrcTrace;

import java.util.concurrent.CountDownLatch;

public final class LooperThread {
    public final Handler handler;

    /**
     * Volatile because it is written on the looper thread while other threads may read it.
     */
    public volatile boolean released;

    private String tag;

    private LooperThread(String tag, Handler handler) {
        this.handler = handler;
        this.released = false;
        this.tag = tag;
    }

    LooperThread(String tag, Handler handler, byte ambiguousBitProblem) {
        this(tag, handler);
    }

    public static LooperThread create(String tag, int priority) {
        // The priority argument is not used; the thread always runs at priority -8.
        HandlerThread ht = new HandlerThread(tag, -8);
        ht.start();
        Handler handler = new Handler(ht.getLooper());
        return (LooperThread) EngineUtils.postAndGet(handler, new LooperFactory(tag, handler));
    }

    void quitLooper() {
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            OrcTrace.error(tag, "Wrong thread.");
            return;
        } else if (!released) {
            OrcTrace.error(tag, "Unexpected release.");
            return;
        } else {
            handler.getLooper().quit();
        }
    }

    /**
     * Returns false if the handler rejects the task, which Android's Handler does once its looper
     * has quit.
     */
    public final boolean post(Runnable task) {
        return handler.post(task);
    }

    public final void release() {
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            this.released = true;
            quitLooper();
        } else {
            CountDownLatch cdl = new CountDownLatch(1);
            // Posting at the front of the queue lets the release run ahead of pending tasks; if
            // posting fails, the caller returns without waiting.
            if (handler.postAtFrontOfQueue(new ReleaseTask(this, cdl))) {
                EngineUtils.awaitUninterruptibly(cdl);
            }
        }
    }
}
