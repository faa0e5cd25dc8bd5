package com.netease.nrtc.util.pool;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Reuses released objects: acquire hands back a released one that fits the key, or a new one.
 */
public abstract class ObjectPool {
    private final LinkedList<Object> free = new LinkedList<Object>();

    protected abstract Object create(Object key);

    protected abstract boolean fits(Object object, Object key);

    public synchronized Object acquire(Object key) {
        for (Iterator<Object> it = free.iterator(); it.hasNext(); ) {
            Object object = it.next();
            if (fits(object, key)) {
                it.remove();
                return object;
            }
        }
        return create(key);
    }

    public synchronized void release(Object object) {
        free.add(object);
    }
}
