/*
 * Holds engine parameters as untyped objects by string key, with no check on keys or value types.
 * supportRuntime answers from a fixed set of six keys, whatever an instance holds.
 */
package com.netease.nrtc.engine.rawapi;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Engine parameters by key, for {@link IRtcEngine#setParameters} and getParameters.
 */
public final class RtcParameters {
    // the keys the engine applies while in a channel
    private static final Set<String> RUNTIME_KEYS = new HashSet<String>(Arrays.asList(
            "key_video_encoder_mode", "key_video_decoder_mode", "key_video_crop_before_send",
            "key_video_rotate_before_rending", "key_video_fps_reported", "key_video_max_bitrate"));

    private final Map<String, Object> values = new HashMap<String, Object>();

    /**
     * The map's live key view, so removing a key through it removes its value too.
     */
    public Set<String> keys() {
        return values.keySet();
    }

    /**
     * A null value is stored, and getObject then cannot tell it from an absent key.
     */
    public void setObject(String key, Object value) {
        values.put(key, value);
    }

    public Object getObject(String key) {
        return values.get(key);
    }

    public static boolean supportRuntime(String key) {
        return RUNTIME_KEYS.contains(key);
    }
}
