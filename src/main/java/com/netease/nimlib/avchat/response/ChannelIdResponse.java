/*
 * Parses a service 9, command 13 reply whose only content is a channel id, read as one long.
 */
package com.netease.nimlib.avchat.response;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseId;
import com.netease.nimlib.net.protocol.pack.Unpack;

/**
 * ChannelId response
 */
@ResponseId(service = 9, command = "13")
public class ChannelIdResponse extends Response {
    public long channelId;

    @Override
    public final Unpack parse(Unpack buffer) {
        channelId = buffer.getLong();

        return null;
    }
}
