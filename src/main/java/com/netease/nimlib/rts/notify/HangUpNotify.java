/*
 * Decodes a peer hang-up notice; channelId is popped before account to match the wire order.
 * RtsResponseHandler posts it as a PEER_HANG_UP event keyed by channelId.
 */
package com.netease.nimlib.rts.notify;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseId;
import com.netease.nimlib.net.protocol.pack.Unpack;

@ResponseId(serviceId = 11, commandIds = {"9"})
public class HangUpNotify extends Response {
    public long sessionId;
    public String account;
    public long channelId;

    @Override
    public final Unpack unpackBody(Unpack unpack) {
        this.sessionId = unpack.popLong();
        this.channelId = unpack.popLong();
        this.account = unpack.popString("utf-8");
        return null;
    }
}
