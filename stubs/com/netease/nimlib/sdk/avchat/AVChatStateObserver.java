/*
 * Stand-in for the IM SDK's AVChatStateObserver (not in the repository): what AVChatManager tells of the room's
 * audio and video, with the engine's uids given as accounts.
 */
package com.netease.nimlib.sdk.avchat;

public interface AVChatStateObserver {
    void onTakeSnapshotResult(String account, boolean success, String file);

    void onConnectionTypeChanged(int netType);

    void onLocalRecordEnd(String[] files, int event);

    void onFirstVideoFrameAvailable(String account);

    void onVideoFpsReported(String account, int fps);

    void onJoinedChannel(int code, String audioFile, String videoFile);

    void onLeaveChannel();

    void onUserJoined(String account);

    void onUserLeave(String account, int event);

    void onProtocolIncompatible(int code);

    void onDisconnectServer();

    void onNetworkQuality(String account, int quality);

    void onCallEstablished();

    void onDeviceEvent(String account, int code, String desc);
}
