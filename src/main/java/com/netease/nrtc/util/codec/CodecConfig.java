package com.netease.nrtc.util.codec;

import com.netease.nrtc.util.config.BitrateConfig;

/**
 * Encoder settings for the current video size: the rate to start at, the floor, and the range.
 */
public final class CodecConfig {
    public final int defaultBitrate;
    public final int minBitrate;
    public final BitrateConfig videoConfig;

    public CodecConfig(BitrateConfig videoConfig) {
        this.videoConfig = videoConfig;
        this.defaultBitrate = videoConfig.initRate;
        this.minBitrate = videoConfig.minRate;
    }
}
