/*
 * Stand-in for the IM SDK's public API model AVChatChannelInfo (not in the repository): a created room's channel.
 */
package com.netease.nimlib.sdk.avchat.model;

public class AVChatChannelInfo {
    public final long channelId;

    public AVChatChannelInfo(long channelId) {
        this.channelId = channelId;
    }
}
