/*
 * Stand-in for a voice codec descriptor of the native voice engine (libnrtc_engine).
 */
package com.netease.nrtc.voice.codec;

public final class ISACCodec extends VoiceCodec {

    public ISACCodec(int sampleRate, int packetDuration) {
        super(103, sampleRate, packetDuration, 32000);
    }

    public static ISACCodec create() {
        return new ISACCodec(16000, 30);
    }
}
