/*
 * An in-call control command for a session. Answered by ControlResponse.
 */
package com.netease.nimlib.avchat.protocol.request.call;

import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.net.protocol.pack.Pack;

/**
 * The body is the session id as a long followed by the command byte. Service 4 and command 8 are
 * the ids that RequestSender frames it with and matches its answer against.
 */
public final class ControlCommandRequest extends Request {
    private final long sessionId;
    private final byte command;

    public ControlCommandRequest(long sessionId, byte command) {
        this.sessionId = sessionId;
        this.command = command;
    }

    @Override
    public Pack encode() {
        return new Pack().putLong(sessionId).putByte(command);
    }

    @Override
    public byte getServiceType() {
        return 4;
    }

    @Override
    public byte getCommandType() {
        return 8;
    }
}
