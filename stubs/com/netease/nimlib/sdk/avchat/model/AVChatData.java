/*
 * Stand-in for the IM SDK's AVChatData (not in the repository): a joined call or room (AVChatDataImpl).
 */
package com.netease.nimlib.sdk.avchat.model;

public class AVChatData {
}
