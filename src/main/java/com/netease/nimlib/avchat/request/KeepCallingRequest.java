/*
 * Asks the server to notify the callee of a call again. Answered by CallStatusResponse.
 */
package com.netease.nimlib.avchat.request;

import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.net.protocol.pack.Pack;

public final class KeepCallingRequest extends Request {
    private final String account;
    private final byte chatType;
    private final long chatId;

    public KeepCallingRequest(String account, byte chatType, long chatId) {
        this.account = account;
        this.chatType = chatType;
        this.chatId = chatId;
    }

    /**
     * The body is the account, the chat type byte and the chat id, in that order. Command 12 is
     * also the command of CallStatusResponse, which AVChatResponseHandler turns into a
     * KeepCallingResult with the online flag.
     */
    @Override
    public Pack encode() {
        return new Pack().putString(account).putByte(chatType).putLong(chatId);
    }

    @Override
    public byte getServiceType() {
        return 9;
    }

    @Override
    public byte getCommandType() {
        return 12;
    }
}
