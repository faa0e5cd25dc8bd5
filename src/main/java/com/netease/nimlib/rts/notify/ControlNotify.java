/*
 * Decodes a control notice of account, control type byte, extra text and session id, popped in
 * that order. RtsResponseHandler forwards all four in an RTSControlEvent posted under the session
 * id.
 */
package com.netease.nimlib.rts.notify;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseId;
import com.netease.nimlib.net.protocol.pack.Unpack;

@ResponseId(serviceId = 11, commandIds = {"11"})
public class ControlNotify extends Response {
    public String account;
    public byte controlType;
    public String extra;
    public long sessionId;

    public ControlNotify() {
    }

    @Override
    public final Unpack unpackBody(Unpack unpack) {
        this.account = unpack.popString("utf-8");
        this.controlType = unpack.popByte();
        this.extra = unpack.popString("utf-8");
        this.sessionId = unpack.popLong();
        return null;
    }
}
