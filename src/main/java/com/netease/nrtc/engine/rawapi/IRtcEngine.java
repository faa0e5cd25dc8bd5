/*
 * Declares the abstract operations a concrete engine supplies, from joining and leaving a channel
 * through audio and video muting, rendering, camera, role, mode, recording, snapshots, bitrates
 * and parameters. The build-information getters are concrete and return constants, and as public
 * non-final methods a subclass may override them.
 */
package com.netease.nrtc.engine.rawapi;

import android.view.SurfaceView;

/**
 * The raw engine API; results come back through {@link IRtcEventHandler}.
 */
public abstract class IRtcEngine {

    public abstract boolean joinChannel(RtcConfig config);

    public abstract void leaveChannel();

    public abstract void dispose();

    public abstract boolean muteLocalAudioStream(boolean mute);

    public abstract boolean localAudioStreamMuted();

    public abstract boolean muteLocalVideoStream(boolean mute);

    public abstract boolean localVideoStreamMuted();

    public abstract void muteRemoteAudioStream(long uid, boolean mute);

    public abstract boolean remoteAudioStreamMuted(long uid);

    public abstract boolean muteRemoteVideoStream(long uid, boolean mute);

    public abstract boolean remoteVideoStreamMuted(long uid);

    public abstract SurfaceView getSurfaceRender(long uid);

    public abstract void switchRender(long firstUid, long secondUid);

    public abstract void switchCamera();

    public abstract boolean hasMultipleCameras();

    public abstract boolean frontCameraIsUsing();

    public abstract boolean setRole(int role);

    public abstract int getRole();

    public abstract void setSpeaker(boolean enable);

    public abstract boolean speakerEnabled();

    public abstract boolean switchToAudioMode();

    public abstract boolean switchToVideoMode();

    public abstract int getRtcMode();

    public abstract boolean startLocalRecording();

    public abstract void stopLocalRecording();

    public abstract boolean isLocalRecording();

    public abstract boolean takeSnapshot(long uid);

    public abstract void setParameters(RtcParameters parameters);

    public abstract RtcParameters getParameters(RtcParameters parameters);

    public abstract RtcStatistic getStatistic();

    public abstract int setVideoBitrate(int bitrate);

    public abstract int setVoiceBitrate(int bitrate);

    public abstract int setVoicePacketSize(int size);

    public abstract void sendCommand(String command, long uid);

    // Build information of this engine; 1011 is the first version that negotiates screen
    // resolution and crop.
    public String versionName() {
        return "1.0";
    }

    /**
     * versionName and versionCode are separate constants, so changing one leaves the other as it
     * is.
     */
    public int versionCode() {
        return 1011;
    }

    /**
     * Revision, branch, date and host all return the fixed text "local"; nothing here reads them
     * from a build.
     */
    public String buildRevision() {
        return "local";
    }

    public String buildBranch() {
        return "local";
    }

    public String buildDate() {
        return "local";
    }

    /**
     * Like buildType, a constant: "rel" here, "release" there.
     */
    public String serverEnv() {
        return "rel";
    }

    public String buildHost() {
        return "local";
    }

    public String buildType() {
        return "release";
    }
}
