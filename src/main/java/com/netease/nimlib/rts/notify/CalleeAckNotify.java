/*
 * Decodes a callee's answer as session id, account, then accepted flag, in that wire order;
 * RtsResponseHandler turns accepted into an agree or reject event.
 */
package com.netease.nimlib.rts.notify;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseId;
import com.netease.nimlib.net.protocol.pack.Unpack;

@ResponseId(serviceId = 11, commandIds = {"5"})
public class CalleeAckNotify extends Response {
    public String account;
    public long sessionId;
    public boolean accepted;

    @Override
    public final Unpack unpackBody(Unpack unpack) {
        this.sessionId = unpack.popLong();
        this.account = unpack.popString("utf-8");
        this.accepted = unpack.popBoolean();
        return null;
    }
}
