/*
 * Packs an account list followed by a channel id for service 11 command 2. ChannelListNotify
 * decodes the reply with that command id, and RtsResponseHandler hands it back as an
 * RTSAccountList on success.
 */
package com.netease.nimlib.rts.request;

import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.net.protocol.pack.Pack;
import com.netease.nimlib.net.protocol.pack.PackHelper;

import java.util.List;

public final class ChannelListRequest extends Request {
    private List<String> accounts;
    private long channelId;

    public ChannelListRequest(List<String> accounts, final long channelId) {
        this.accounts = accounts;
        this.channelId = channelId;
    }

    @Override
    public final Pack packRequest() {
        final Pack pack = new Pack();
        PackHelper.packStringList(pack, accounts);
        pack.putLong(channelId);
        return pack;
    }

    @Override
    public final byte getServiceId() {
        return 11;
    }

    @Override
    public final byte getCommandId() {
        return 2;
    }
}
