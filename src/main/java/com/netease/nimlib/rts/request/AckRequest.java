/*
 * Packs an answer to an incoming session, session id then accepted flag, and sends it as service
 * 11 command 4, the command id under which BaseRtsNotify decodes the reply.
 */
package com.netease.nimlib.rts.request;

import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.net.protocol.pack.Pack;

public final class AckRequest extends Request {
    private long sessionId;
    private boolean accepted;

    public AckRequest(final long sessionId, final boolean accepted) {
        this.sessionId = sessionId;
        this.accepted = accepted;
    }

    @Override
    public final Pack packRequest() {
        final Pack pack = new Pack();
        pack.putLong(sessionId);
        pack.putBoolean(accepted);
        return pack;
    }

    @Override
    public final byte getServiceId() {
        return 11;
    }

    @Override
    public final byte getCommandId() {
        return 4;
    }
}
