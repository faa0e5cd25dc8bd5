/*
 * Stand-in for a voice codec descriptor of the native voice engine (libnrtc_engine).
 */
package com.netease.nrtc.voice.codec;

public final class OpusCodec extends VoiceCodec {

    public OpusCodec(int sampleRate, int packetDuration) {
        super(111, sampleRate, packetDuration, 32000);
    }

    public static OpusCodec create() {
        return new OpusCodec(16000, 20);
    }

    public static OpusCodec createLowRate() {
        return new OpusCodec(8000, 40);
    }
}
