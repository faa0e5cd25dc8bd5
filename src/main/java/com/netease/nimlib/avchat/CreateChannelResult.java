/*
 * What creating a channel by name gives: the new channel's id.
 */
package com.netease.nimlib.avchat;

import java.io.Serializable;

public class CreateChannelResult implements Serializable {
    public final long channelId;

    public CreateChannelResult(long channelId) {
        this.channelId = channelId;
    }
}
