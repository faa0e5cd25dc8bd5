/*
 * Stand-in for the IM SDK's public API type AVChatRecordState (not in the repository): the state of a call record; Missed until it is answered.
 */
package com.netease.nimlib.sdk.avchat.constant;

public enum AVChatRecordState {
    Missed, Success, Rejected
}
