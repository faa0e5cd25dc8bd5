/*
 * Listens for connectivity broadcasts while monitoring. On each one it recomputes the score with
 * EngineUtils.getDeviceLevel and passes it to every listener, but only when it differs from the
 * last score seen. Listeners live in a static set shared by all instances, so they can be added
 * before any monitor exists.
 */
package com.netease.nrtc.util.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.netease.nrtc.engine.EngineUtils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * While monitoring, tells the listeners when the connection's score changes.
 */
public final class NetworkMonitor extends BroadcastReceiver {
    public static NetworkMonitor instance;
    private static final Set<NetworkChangeListener> listeners = new CopyOnWriteArraySet<NetworkChangeListener>();
    private final Context context;
    private boolean monitoring;
    private int type = -1;

    public NetworkMonitor(Context context) {
        this.context = context.getApplicationContext();
    }

    public static void addListener(NetworkChangeListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(NetworkChangeListener listener) {
        listeners.remove(listener);
    }

    public synchronized void setMonitoring(boolean monitor) {
        if (monitor && !monitoring) {
            // Seeding the score here means a broadcast that finds the score unchanged since start
            // is not reported. Repeated calls with the same flag register or unregister nothing.
            type = EngineUtils.getDeviceLevel(context);
            context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else if (!monitor && monitoring) {
            context.unregisterReceiver(this);
        }
        monitoring = monitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int newType = EngineUtils.getDeviceLevel(this.context);
        synchronized (this) {
            // Broadcasts handled after monitoring stops are ignored. Listeners are called only
            // after the lock is released.
            if (!monitoring || newType == type) {
                return;
            }
            type = newType;
        }
        for (NetworkChangeListener listener : listeners) {
            listener.onConnectionTypeChanged(newType);
        }
    }
}
