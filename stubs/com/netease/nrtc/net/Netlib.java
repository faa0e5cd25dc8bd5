/*
 * Stand-in for the static JNI entry points of the native network library (libnrtc_network). As
 * the library does, it keeps one session a process: the NetEngine that was initialised last, and
 * sends through it.
 */
package com.netease.nrtc.net;

public final class Netlib {
    static volatile NetEngine session;

    /** The network protocol version of this library. */
    public static int version() {
        return 13;
    }

    public static int sendNotify(byte[] data, int length, long uid) {
        NetEngine engine = session;
        return engine == null ? -1 : engine.sendNotify(data, length, uid);
    }

    public static int sendAudio(byte[] data, int length, int type) {
        NetEngine engine = session;
        return engine == null ? -1 : engine.sendAudio(data, length, type);
    }

    public static int sendVideo(byte[] data, int length, int type) {
        NetEngine engine = session;
        return engine == null ? -1 : engine.sendVideo(data, length, type);
    }

    // The rate limits steer the library's congestion control, which the in-process channel has
    // no need of.
    public static void setAudioRateAndRttThreshold(int maxRate, int minRate, int rttMax, int rttMin) {
    }

    public static void setVideoRateThreshold(int initRate, int maxRate, int minRate) {
    }

    public static void setVideoQuality(int quality) {
    }
}
