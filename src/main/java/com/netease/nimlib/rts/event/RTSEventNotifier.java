/*
 * Hands session events to the observers registered for them.
 */
package com.netease.nimlib.rts.event;

import com.netease.nimlib.rts.RTSEventData;
import com.netease.nimlib.sdk.Observer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RTSEventNotifier {
    /**
     * Copy-on-write, so observers may register or unregister while post is looping; a running loop
     * sees the list as it was when it began.
     */
    private static final List<Observer<RTSEventData>> observers = new CopyOnWriteArrayList<>();

    public static void observe(Observer<RTSEventData> observer, boolean register) {
        if (register) {
            // Registering one observer twice makes it receive each event twice.
            observers.add(observer);
        } else {
            observers.remove(observer);
        }
    }

    /**
     * Observers run on the calling thread in registration order.
     */
    public static void post(RTSEventData data) {
        for (Observer<RTSEventData> observer : observers) {
            observer.onEvent(data);
        }
    }
}
