/*
 * Encodes a request to join a channel by name. AVChatService sends it and wraps it in a
 * JoinChannelFuture.
 */
package com.netease.nimlib.avchat.request;

import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.net.protocol.pack.Pack;

/**
 * join channel
 */
public final class JoinChannelRequest extends Request {
    private String channelName;
    public boolean pending;

    public JoinChannelRequest(String channelName) {
        this.channelName = channelName;
        // The public pending flag starts false. encode never writes it, so only the channel name
        // goes on the wire.
        pending = false;
    }

    @Override
    public final Pack encode() {
        Pack buffer = new Pack();
        buffer.putString(channelName);
        return buffer;
    }

    @Override
    public final byte getServiceType() {
        return 9;
    }

    @Override
    public final byte getCommandType() {
        return 14;
    }
}
