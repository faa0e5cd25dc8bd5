/*
 * Stand-in for the voice codec descriptors of the native voice engine (libnrtc_engine): what the
 * engine is told to encode with.
 */
package com.netease.nrtc.voice.codec;

public class VoiceCodec {
    public int payloadType;
    public int sampleRate;
    public int channels = 1;
    /** ms of audio a packet */
    public int packetDuration;
    public int bitrate;

    VoiceCodec(int payloadType, int sampleRate, int packetDuration, int bitrate) {
        this.payloadType = payloadType;
        this.sampleRate = sampleRate;
        this.packetDuration = packetDuration;
        this.bitrate = bitrate;
    }
}
