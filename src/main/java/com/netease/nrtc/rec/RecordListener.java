package com.netease.nrtc.rec;

/** What the local recorder asks of the video engine. */
public interface RecordListener {

    void startRendering(long uid);
}
