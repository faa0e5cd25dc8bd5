package com.netease.nrtc.engine;

import android.content.Context;
import android.os.Handler;

import com.netease.nrtc.util.WindowOrientationListener;

/**
 * Hands device rotations to the engine, which turns them into the orientation of sent video.
 */
final class RtcOrientationListener extends WindowOrientationListener {
    private final RtcEngine engine;

    RtcOrientationListener(RtcEngine engine, Context context, Handler handler) {
        super(context, handler);
        this.engine = engine;
    }

    @Override
    public void onOrientationChanged(int rotation) {
        RtcEngine.onOrientationChanged(engine, rotation);
    }
}
