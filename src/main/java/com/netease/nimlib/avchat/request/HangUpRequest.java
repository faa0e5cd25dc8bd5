/*
 * Leaves a call or channel by its id.
 */
package com.netease.nimlib.avchat.request;

import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.net.protocol.pack.Pack;

/**
 * The body holds only the chat id as a long. It is framed as service 9, command 6, an answer that
 * AVChatResponseHandler posts with a null result.
 */
public final class HangUpRequest extends Request {
    private final long chatId;

    public HangUpRequest(long chatId) {
        this.chatId = chatId;
    }

    @Override
    public Pack encode() {
        return new Pack().putLong(chatId);
    }

    @Override
    public byte getServiceType() {
        return 9;
    }

    @Override
    public byte getCommandType() {
        return 6;
    }
}
