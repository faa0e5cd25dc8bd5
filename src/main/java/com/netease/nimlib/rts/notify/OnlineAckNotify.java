/*
 * Decodes another client's answer to an incoming session: session id, channel id, accepted flag,
 * then a property whose tag 3 supplies the client type.
 */
package com.netease.nimlib.rts.notify;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseId;
import com.netease.nimlib.net.protocol.pack.PackHelper;
import com.netease.nimlib.net.protocol.pack.Unpack;

@ResponseId(serviceId = 11, commandIds = {"6"})
public class OnlineAckNotify extends Response {
    public long sessionId;
    public long channelId;
    public boolean accepted;
    public byte clientType;

    @Override
    public final Unpack unpackBody(Unpack unpack) {
        this.sessionId = unpack.popLong();
        this.channelId = unpack.popLong();
        this.accepted = unpack.popBoolean();
        // The integer is narrowed to a byte, which keeps only its low 8 bits, so 300 becomes 44.
        this.clientType = (byte) PackHelper.unpackProperty(unpack).getInteger(3);
        return null;
    }
}
