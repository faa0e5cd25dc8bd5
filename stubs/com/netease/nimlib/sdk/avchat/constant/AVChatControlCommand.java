/*
 * Stand-in for the IM SDK's public API type AVChatControlCommand (not in the repository): an in-call control command.
 */
package com.netease.nimlib.sdk.avchat.constant;

public enum AVChatControlCommand {
    AUDIO_OFF(1), AUDIO_ON(2), VIDEO_OFF(3), VIDEO_ON(4);

    private final int value;

    AVChatControlCommand(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
