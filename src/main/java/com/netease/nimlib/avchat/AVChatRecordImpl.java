/*
 * The stored record of a call: chat id, the other side, state, start time (ms) and duration (s).
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;

public class AVChatRecordImpl {
    public long chatId;
    public String account;
    public AVChatRecordState state;
    public long time;
    public int duration;

    public AVChatRecordState getState() {
        return state;
    }
}
