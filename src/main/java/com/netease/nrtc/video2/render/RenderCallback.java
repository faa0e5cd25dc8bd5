package com.netease.nrtc.video2.render;

import android.graphics.Rect;

/** What a surface renderer reports about drawing. */
public interface RenderCallback {

    void onRenderFailed();

    void onSourceRectInvalid(Rect rect);

    void onDestRectInvalid(Rect rect);

    void onRenderError(String message);

    void onRenderQuality(int quality);
}
