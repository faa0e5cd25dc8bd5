/*
 * Outgoing status is flattened by send into one text, the prefix, the type's ordinal and the four
 * status fields, colon separated, and handed to the listener once per target uid. Incoming text
 * goes through sendText, which parses the same layout, stores the status per peer and fires
 * listener callbacks. Both directions act only between start and stop; stop also forgets every
 * peer, as updatePeer does for one.
 */
package com.netease.nrtc.engine;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the peers informed of the local state (mute, camera, mode, recording) through channel
 * notifications, and turns the peers' notifications into status callbacks; a peer's status is
 * reported when it is first seen or changes.
 */
final class SignalingSender {

    /**
     * The ordinal is what travels, so reordering or inserting constants changes how peers read
     * each other's texts.
     */
    enum SyncType {
        SYNC_RECORD, SYNC_ALL_STATUS, REQ_VIDEO_KEY_FRAME, SYNC_AUDIO_MUTE, SYNC_VIDEO_CAMERA, SYNC_MODE
    }

    static final class SyncStatus {
        final boolean audioMuted;
        final boolean videoEncoding;
        final int rtcType;
        final boolean recording;

        SyncStatus(boolean audioMuted, boolean videoEncoding, int rtcType, boolean recording) {
            this.audioMuted = audioMuted;
            this.videoEncoding = videoEncoding;
            this.rtcType = rtcType;
            this.recording = recording;
        }
    }

    interface Listener {
        void sendCommand(String command, long uid);

        void onMuteStatusChange(long uid, boolean muted);

        void onCameraStatusChange(long uid, boolean enabled);

        void onRecordStatusChange(long uid, boolean recording);

        void onRtcModeChange(long uid, int mode);

        void onRequestKeyFrame(long uid);
    }

    private static final String PREFIX = "nrtc_sync:";
    private final Listener listener;
    /**
     * Last status received from each peer by uid; a peer absent here counts as first seen.
     */
    private final Map<Long, SyncStatus> peers = new ConcurrentHashMap<Long, SyncStatus>();
    private volatile boolean running;

    SignalingSender(Listener listener) {
        this.listener = listener;
    }

    void start() {
        running = true;
    }

    void stop() {
        running = false;
        peers.clear();
    }

    // Forgets what a peer reported, so its next status is reported in full.
    void updatePeer(long uid) {
        peers.remove(uid);
    }

    void send(SyncType type, SyncStatus status, List<Long> targets) {
        if (running) {
            // SYNC_AUDIO_MUTE, ordinal 3, with muted true, encoding false, type 2, recording false
            // gives "nrtc_sync:3:true:false:2:false".
            String text = PREFIX + type.ordinal() + ":" + status.audioMuted + ":" + status.videoEncoding + ":"
                    + status.rtcType + ":" + status.recording;
            // All four fields go out whatever the type; the type only tells the receiver which of
            // them to report.
            for (Long uid : targets) {
                listener.sendCommand(text, uid);
            }
        }
    }

    // Handles a notification received from a peer.
    void sendText(String text, long uid) {
        // Texts without the prefix, or received while stopped, are dropped.
        if (!running || !text.startsWith(PREFIX)) {
            return;
        }
        String[] fields = text.substring(PREFIX.length()).split(":");
        // A type field that is not a number or not an ordinal of SyncType makes this throw.
        SyncType type = SyncType.values()[Integer.parseInt(fields[0])];
        // A key-frame request carries no status to compare, so it is neither parsed further nor
        // stored.
        if (type == SyncType.REQ_VIDEO_KEY_FRAME) {
            listener.onRequestKeyFrame(uid);
            return;
        }
        SyncStatus status = new SyncStatus(Boolean.parseBoolean(fields[1]), Boolean.parseBoolean(fields[2]),
                Integer.parseInt(fields[3]), Boolean.parseBoolean(fields[4]));
        // The new status is stored whole even for fields this type does not report: a
        // SYNC_AUDIO_MUTE that also changes recording stores it silently, so a later SYNC_RECORD
        // with that value fires nothing.
        SyncStatus last = peers.put(uid, status);
        boolean all = type == SyncType.SYNC_ALL_STATUS;
        // Each field is reported when the type covers it and the peer is new or the value changed;
        // SYNC_ALL_STATUS from a new peer fires all four callbacks, and the same text again fires
        // none.
        if ((all || type == SyncType.SYNC_AUDIO_MUTE) && (last == null || last.audioMuted != status.audioMuted)) {
            listener.onMuteStatusChange(uid, status.audioMuted);
        }
        if ((all || type == SyncType.SYNC_VIDEO_CAMERA) && (last == null || last.videoEncoding != status.videoEncoding)) {
            listener.onCameraStatusChange(uid, status.videoEncoding);
        }
        if ((all || type == SyncType.SYNC_MODE) && (last == null || last.rtcType != status.rtcType)) {
            listener.onRtcModeChange(uid, status.rtcType);
        }
        if ((all || type == SyncType.SYNC_RECORD) && (last == null || last.recording != status.recording)) {
            listener.onRecordStatusChange(uid, status.recording);
        }
    }
}
