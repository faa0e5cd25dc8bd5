/*
 * Stand-in for a voice codec descriptor of the native voice engine (libnrtc_engine).
 */
package com.netease.nrtc.voice.codec;

public final class G711Codec extends VoiceCodec {

    public G711Codec(int sampleRate, int packetDuration) {
        super(0, sampleRate, packetDuration, 64000);
    }

    public static G711Codec create() {
        return new G711Codec(8000, 20);
    }
}
