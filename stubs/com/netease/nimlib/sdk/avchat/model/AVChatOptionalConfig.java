/*
 * Stand-in for the IM SDK's AVChatOptionalConfig (not in the repository): the engine's parameters for joining a room.
 */
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nrtc.engine.rawapi.RtcParameters;

public class AVChatOptionalConfig {
    public final RtcParameters parameters = new RtcParameters();

    public AVChatOptionalConfig setDefaultFrontCamera(boolean front) {
        parameters.setObject("key_video_default_front_camera", front);
        return this;
    }

    /** an audience member sends neither voice nor video */
    public AVChatOptionalConfig enableAudienceRole(boolean audience) {
        parameters.setObject("key_session_multi_mode_user_role", audience ? 1 : 0);
        return this;
    }
}
