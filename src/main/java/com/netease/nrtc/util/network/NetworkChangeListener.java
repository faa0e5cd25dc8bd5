package com.netease.nrtc.util.network;

public interface NetworkChangeListener {

    /** type is the connection's score as EngineUtils.getPriorityScore gives it; 70 is none. */
    void onConnectionTypeChanged(int type);
}
