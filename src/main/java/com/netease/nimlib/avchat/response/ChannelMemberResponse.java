/*
 * Parses a service 9, command 9 notice about another member: the member's account, a role byte and
 * the uid, read in that fixed order.
 */
package com.netease.nimlib.avchat.response;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseId;
import com.netease.nimlib.net.protocol.pack.Unpack;

/**
 * others joined channel
 */
@ResponseId(service = 9, command = "9")
public class ChannelMemberResponse extends Response {
    public String memberAccount;
    public byte role;
    public long uid;

    @Override
    public final Unpack parse(Unpack buffer) {
        memberAccount = buffer.getString("utf-8");
        role = buffer.getByte();
        uid = buffer.getLong();

        return null;
    }
}
