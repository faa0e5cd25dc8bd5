/*
 * Creates a channel by name, with an extra string. Answered by ChannelIdResponse.
 */
package com.netease.nimlib.avchat.request;

import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.net.protocol.pack.Pack;

public final class CreateChannelRequest extends Request {
    private final String channelName;
    private final String channelExtra;

    public CreateChannelRequest(String channelName, String channelExtra) {
        this.channelName = channelName;
        this.channelExtra = channelExtra;
    }

    /**
     * Writes the name and then the extra as two strings, in that order. The answer with the same
     * service 9 and command 13 becomes a CreateChannelResult in AVChatResponseHandler.
     */
    @Override
    public Pack encode() {
        return new Pack().putString(channelName).putString(channelExtra);
    }

    @Override
    public byte getServiceType() {
        return 9;
    }

    @Override
    public byte getCommandType() {
        return 13;
    }
}
