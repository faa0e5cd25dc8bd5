/*
 * Stand-in for the IM SDK's public API type AVChatType (not in the repository): audio or video call; the values are the engine's rtc types.
 */
package com.netease.nimlib.sdk.avchat.constant;

public enum AVChatType {
    AUDIO(1), VIDEO(2);

    private final int value;

    AVChatType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
