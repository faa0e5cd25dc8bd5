/*
 * Saves the device's audio mode and speaker state on activate, switches to communication mode and
 * picks a speaker setting, and restores the saved pair on deactivate; repeating either call does
 * nothing until the other runs. Every speaker change made here goes through setSpeakerOn, which
 * also tells the listener. The static flags are shared by all instances and must be assigned
 * before activate reads them.
 */
package com.netease.nrtc.engine;

import android.content.Context;
import android.media.AudioManager;

import com.netease.nrtc.video2.engine.VideoFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Routes call audio to the speaker, earpiece or headset and holds the audio effect switches; it
 * also keeps the table of encode formats by resolution index.
 */
final class AudioRouteController {

    interface Listener {
        void onSpeakerModeChange(boolean speakerOn);
    }

    /**
     * Of these six shared flags, only aecmEnabledFlag and aecPlatformPriority are read in this
     * class, both in activate.
     */
    static AtomicBoolean aecmEnabledFlag;
    static AtomicBoolean nsEnabledFlag;
    static AtomicBoolean agcEnabledFlag;
    static AtomicBoolean aecPlatformPriority;
    static AtomicBoolean nsPlatformPriority;
    static AtomicBoolean agcPlatformPriority;
    /**
     * Null until initVideoFormats runs.
     */
    static Map<Integer, VideoFormat> videoFormats;

    boolean aecmEnabled;
    boolean speakerOn;
    boolean proximityEnabled;
    Object callback;
    int rtcType;

    private final AudioManager audioManager;
    private final Listener listener;
    private boolean active;
    private int savedMode;
    private boolean savedSpeaker;

    AudioRouteController(Context context, Listener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * Synchronized and null-checked so concurrent or repeated calls build the table once; indexes
     * 1 to 10 rise from 176x144 to 1280x720, all at 15 fps.
     */
    static synchronized void initVideoFormats() {
        if (videoFormats == null) {
            videoFormats = new HashMap<Integer, VideoFormat>();
            videoFormats.put(1, new VideoFormat(176, 144, 15));
            videoFormats.put(2, new VideoFormat(240, 180, 15));
            videoFormats.put(3, new VideoFormat(288, 216, 15));
            videoFormats.put(4, new VideoFormat(320, 240, 15));
            videoFormats.put(5, new VideoFormat(480, 360, 15));
            videoFormats.put(6, new VideoFormat(640, 480, 15));
            videoFormats.put(7, new VideoFormat(800, 600, 15));
            videoFormats.put(8, new VideoFormat(960, 540, 15));
            videoFormats.put(9, new VideoFormat(960, 720, 15));
            videoFormats.put(10, new VideoFormat(1280, 720, 15));
        }
    }

    // Takes the audio for the call: communication mode, and the speaker for video calls.
    void activate() {
        if (!active) {
            active = true;
            savedMode = audioManager.getMode();
            savedSpeaker = audioManager.isSpeakerphoneOn();
            // True only when the flag is set and the platform is not given priority: true and
            // false gives true, every other pair false.
            aecmEnabled = aecmEnabledFlag.get() && !aecPlatformPriority.get();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // Since && binds before ||, the speaker stays on if speakerOn was already true;
            // otherwise it goes on only for rtcType 2 without a wired or A2DP headset, so rtcType
            // 1 with speakerOn false sets it off.
            setSpeakerOn(speakerOn || rtcType == 2 && !isHeadsetConnected());
        }
    }

    void deactivate() {
        if (active) {
            active = false;
            // Speaker then mode, the reverse of the order activate changed them.
            audioManager.setSpeakerphoneOn(savedSpeaker);
            audioManager.setMode(savedMode);
        }
    }

    boolean isHeadsetConnected() {
        return audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn();
    }

    void setSpeakerOn(boolean on) {
        speakerOn = on;
        audioManager.setSpeakerphoneOn(on);
        listener.onSpeakerModeChange(on);
    }

    /**
     * Reads the AudioManager rather than the speakerOn field, so changes made outside this class
     * show up.
     */
    boolean isSpeakerOn() {
        return audioManager.isSpeakerphoneOn();
    }
}
