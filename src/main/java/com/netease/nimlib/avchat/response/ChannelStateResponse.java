/*
 * Parses a service 9, command 5 message about the current user's own channel: name, channel id,
 * type and a ready flag, read in that fixed order.
 */
package com.netease.nimlib.avchat.response;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseId;
import com.netease.nimlib.net.protocol.pack.Unpack;

/**
 * self joined channel
 */
@ResponseId(service = 9, command = "5")
public class ChannelStateResponse extends Response {
    public String name;
    public byte type;
    public long channelId;
    public boolean ready;

    @Override
    public final Unpack parse(Unpack buffer) {
        name = buffer.getString("utf-8");
        channelId = buffer.getLong();
        type = buffer.getByte();
        ready = buffer.getBoolean();

        return null;
    }
}
