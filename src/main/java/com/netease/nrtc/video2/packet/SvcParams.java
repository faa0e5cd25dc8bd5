package com.netease.nrtc.video2.packet;

/** Temporal layering (SVC) settings handed to the encoder as text. */
public final class SvcParams {
    public int layerCount;
    public int interval;
    public int threshold;

    public String build() {
        return "layers=" + layerCount + ";interval=" + interval + ";threshold=" + threshold;
    }
}
