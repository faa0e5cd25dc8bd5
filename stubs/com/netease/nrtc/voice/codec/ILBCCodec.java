/*
 * Stand-in for a voice codec descriptor of the native voice engine (libnrtc_engine).
 */
package com.netease.nrtc.voice.codec;

public final class ILBCCodec extends VoiceCodec {

    public ILBCCodec(int sampleRate, int packetDuration) {
        super(102, sampleRate, packetDuration, 15200);
    }

    public static ILBCCodec create() {
        return new ILBCCodec(8000, 20);
    }
}
