package com.netease.nrtc.engine;

/**
 * What the media senders need from the engine: a way out to the channel.
 */
public interface EngineConfig {

    void sendVideoPacket(byte[] data, int length, int type);
}
