/*
 * Builds the wire message that answers an incoming call with the caller account, chat id, chat
 * type and an accept flag. AVChatService sends it with true to accept and false to reject.
 */
package com.netease.nimlib.avchat.request;

import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.net.protocol.pack.Pack;

/**
 * accept or reject an incoming call
 */
public final class CallAnswerRequest extends Request {
    private String account;
    private byte chatType;
    private long chatId;
    private boolean accept;

    public CallAnswerRequest(String account, byte chatType, long chatId, boolean accept) {
        this.account = account;
        this.chatType = chatType;
        this.chatId = chatId;
        this.accept = accept;
    }

    @Override
    public final Pack encode() {
        Pack buffer = new Pack();
        // account
        buffer.putString(account);
        // sessionId
        buffer.putLong(chatId);
        // The type byte comes after the id, not in constructor order. Fields are read by position,
        // so keep this sequence.
        buffer.putByte(chatType);
        buffer.putBoolean(accept);
        return buffer;
    }

    @Override
    public final byte getServiceType() {
        return 9;
    }

    @Override
    public final byte getCommandType() {
        return 4;
    }
}
