/*
 * Parses a service 9, command 12 status message: uid, channel id, chat type byte, an online flag
 * and a status byte, in that order. The status byte is stored without interpretation.
 */
package com.netease.nimlib.avchat.response;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseId;
import com.netease.nimlib.net.protocol.pack.Unpack;

/**
 * call status
 */
@ResponseId(service = 9, command = "12")
public class CallStatusResponse extends Response {
    public long uid;
    public long channelId;
    public byte type;
    public boolean online;
    public byte status;

    @Override
    public final Unpack parse(Unpack buffer) {
        uid = buffer.getLong();
        channelId = buffer.getLong();
        type = buffer.getByte();
        online = buffer.getBoolean();
        status = buffer.getByte();

        return null;
    }
}
