/*
 * Packs a session id, a type byte and an account, in that order, for service 11 command 10. That
 * command id is registered to BaseRtsNotify, and RtsResponseHandler posts that reply without data.
 */
package com.netease.nimlib.rts.request;

import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.net.protocol.pack.Pack;

public final class ChannelInfoRequest extends Request {
    private long sessionId;
    private byte type;
    private String account;

    public ChannelInfoRequest(final long sessionId, final byte type, final String account) {
        this.sessionId = sessionId;
        this.type = type;
        this.account = account;
    }

    @Override
    public final Pack packRequest() {
        final Pack pack = new Pack();
        pack.putLong(sessionId);
        pack.putByte(type);
        pack.putString(account);
        return pack;
    }

    @Override
    public final byte getServiceId() {
        return 11;
    }

    @Override
    public final byte getCommandId() {
        return 10;
    }
}
