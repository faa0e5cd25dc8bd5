package com.netease.nrtc.voice;

/** What the voice engine reports to the engine. */
public interface VoiceEventListener {

    void onAudioDeviceEvent(int event, String desc);

    void sendAudioPacket(byte[] data, int length, int type);
}
