package com.netease.nrtc.util.network;

/** The active connection: whether there is one, its ConnectivityManager type and subtype. */
public final class CodecConfig {
    public boolean connected;
    public int type;
    public int subType;
}
