/*
 * Packs only a session id for service 11 command 8. RtsResponseHandler sends one in its
 * apnsEnabled and online-calls-disabled branches, passing CallNotify.sessionId or
 * NewTunNotify.channelId as the id.
 */
package com.netease.nimlib.rts.request;

import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.net.protocol.pack.Pack;

public final class HangUpRequest extends Request {
    private long sessionId;

    public HangUpRequest(long sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public final Pack packRequest() {
        Pack pack = new Pack();
        pack.putLong(this.sessionId);
        return pack;
    }

    @Override
    public final byte getServiceId() {
        return 11;
    }

    @Override
    public final byte getCommandId() {
        return 8;
    }
}
