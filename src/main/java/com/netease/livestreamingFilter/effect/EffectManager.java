/*
 * Keeps one process-wide instance that init builds around a camera view. getInstance returns null
 * until init runs, and each later init replaces the instance. The two setters only store the
 * capture parameters and an interval on that instance for later use.
 */
package com.netease.livestreamingFilter.effect;

import com.netease.LSMediaCapture.MediaCapturePara;
import com.netease.livestreamingFilter.view.CameraSurfaceView;

public class EffectManager {

    private static EffectManager instance;

    private final CameraSurfaceView view;
    private MediaCapturePara mediaCapturePara;
    private int timeInterval;

    private EffectManager(CameraSurfaceView view) {
        this.view = view;
    }

    public static void init(CameraSurfaceView view) {
        instance = new EffectManager(view);
    }

    public static EffectManager getInstance() {
        return instance;
    }

    public void setMediaCapturePara(MediaCapturePara para) {
        mediaCapturePara = para;
    }

    public void setTimeInterval(int interval) {
        timeInterval = interval;
    }
}
