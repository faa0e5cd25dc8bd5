/*
 * Lists the callbacks an engine reports through: channel join and leave, users joining and
 * leaving, call setup, connection and quality changes, device events, video frames and frame rate,
 * snapshots, recording, and peers' mute, video, recording and mode status.
 */
package com.netease.nrtc.engine.rawapi;

/**
 * Callbacks of {@link IRtcEngine}; the ones posted by the engine arrive on the main thread.
 */
public interface IRtcEventHandler {

    void onJoinedChannel(int code, String videoFile, String audioFile);

    void onLeaveChannel();

    void onUserJoined(long uid);

    void onUserLeave(long uid, int reason);

    void onCallEstablished();

    void onDisconnectServer();

    void onNetworkQuality(long uid, int quality);

    void onProtocolIncompatible(int code);

    void onConnectionTypeChanged(int type);

    /**
     * Audio and video device events share this callback, with the code already converted by
     * RtcEngine.toVoiceErrorCode or toVideoErrorCode.
     */
    void onDeviceEvent(int code, String desc);

    void onFirstVideoFrameAvailable(long uid);

    void onVideoFpsReported(long uid, int fps);

    void onTakeSnapshotResult(long uid, boolean success, String file);

    void onLocalRecordEnd(String[] files, int reason);

    void onUserMuteAudio(long uid, boolean muted);

    void onUserEnableVideo(long uid, boolean enabled);

    void onUserRecordStatus(long uid, boolean recording);

    void onUserRtcModeChange(long uid, int mode);
}
