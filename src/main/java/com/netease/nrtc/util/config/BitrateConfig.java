/*
 * An immutable triple of maximum, minimum and starting rate. The constructor checks no order among
 * the three values, and toString prints them as [max:…, min:…, init:…].
 */
package com.netease.nrtc.util.config;

/** A bit rate range in bits per second. */
public final class BitrateConfig {
    public final int maxRate;
    public final int minRate;
    public final int initRate;

    public BitrateConfig(int maxRate, int minRate, int initRate) {
        this.maxRate = maxRate;
        this.minRate = minRate;
        this.initRate = initRate;
    }

    @Override
    public String toString() {
        return "[max:" + maxRate + ", min:" + minRate + ", init:" + initRate + "]";
    }
}
