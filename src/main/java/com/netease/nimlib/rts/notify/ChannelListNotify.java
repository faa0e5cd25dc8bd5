/*
 * Decodes the account list for service 11 command 2, the same command id ChannelListRequest sends;
 * RtsResponseHandler wraps the accounts in an RTSAccountList only when the reply succeeds.
 */
package com.netease.nimlib.rts.notify;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseId;
import com.netease.nimlib.net.protocol.pack.PackHelper;
import com.netease.nimlib.net.protocol.pack.Unpack;

import java.util.List;

@ResponseId(serviceId = 11, commandIds = {"2"})
public class ChannelListNotify extends Response {
    public List<String> accounts;

    public ChannelListNotify() {
    }

    @Override
    public final Unpack unpackBody(Unpack unpack) {
        this.accounts = PackHelper.unpackStringList(unpack);
        return null;
    }
}
