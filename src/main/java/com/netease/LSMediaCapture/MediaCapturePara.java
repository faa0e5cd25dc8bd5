package com.netease.LSMediaCapture;

public class MediaCapturePara {

    // Wakes whoever waits on this object for the camera to come up.
    public synchronized void notifyCameraReady() {
        notifyAll();
    }
}
