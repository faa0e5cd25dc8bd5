/*
 * Parses a service 9, command 7 reply holding a channel token. The channel id comes first, then
 * the token string, then the expiry time as a long.
 */
package com.netease.nimlib.avchat.response;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseId;
import com.netease.nimlib.net.protocol.pack.Unpack;

/**
 * channel token
 */
@ResponseId(service = 9, command = "7")
public class ChannelTokenResponse extends Response {
    public String token;
    public long channelId;
    public long expireTime;

    @Override
    public final Unpack parse(Unpack buffer) {
        channelId = buffer.getLong();
        token = buffer.getString("utf-8");
        expireTime = buffer.getLong();

        return null;
    }
}
