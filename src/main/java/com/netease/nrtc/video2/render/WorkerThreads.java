/*
 * Keeps one process-wide instance holding a map from a channel id to a Handler on that id's own
 * started HandlerThread. create must run before postDelayed or remove do anything for that id.
 * release quits that looper and drops the entry.
 */
package com.netease.nrtc.video2.render;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One decode thread per receive channel. */
public final class WorkerThreads {
    private static final WorkerThreads instance = new WorkerThreads();
    private final Map<Long, Handler> handlers = new ConcurrentHashMap<Long, Handler>();

    public static WorkerThreads getInstance() {
        return instance;
    }

    /**
     * Synchronized with release so that the check and the put happen as one step: two creates for
     * one id cannot both start a thread, and a second create for an existing id does nothing.
     */
    public synchronized void create(long id) {
        if (!handlers.containsKey(id)) {
            HandlerThread thread = new HandlerThread("vie_worker_" + id);
            thread.start();
            handlers.put(id, new Handler(thread.getLooper()));
        }
    }

    public void postDelayed(long id, Runnable task, long delayMs) {
        Handler handler = handlers.get(id);
        if (handler != null) {
            handler.postDelayed(task, delayMs);
        }
    }

    public void remove(long id, Runnable task) {
        Handler handler = handlers.get(id);
        if (handler != null) {
            handler.removeCallbacks(task);
        }
    }

    public synchronized void release(long id) {
        Handler handler = handlers.remove(id);
        if (handler != null) {
            handler.getLooper().quitSafely();
        }
    }
}
