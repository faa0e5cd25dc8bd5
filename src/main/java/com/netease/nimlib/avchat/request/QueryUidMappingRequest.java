/*
 * Asks for the accounts of uids. Answered by UidMappingResponse.
 */
package com.netease.nimlib.avchat.request;

import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.net.protocol.pack.Pack;

import java.util.List;

public final class QueryUidMappingRequest extends Request {
    private final String account;
    private final List<Long> uids;

    public QueryUidMappingRequest(String account, List<Long> uids) {
        this.account = account;
        this.uids = uids;
    }

    @Override
    public Pack encode() {
        // The count is written before the uids so the reader knows how many longs follow. For uids
        // 5 and 7 the body is the account, the int 2, then 5 and 7; an empty list writes 0 and no
        // longs.
        Pack buffer = new Pack().putString(account).putInt(uids.size());
        for (long uid : uids) {
            buffer.putLong(uid);
        }
        return buffer;
    }

    @Override
    public byte getServiceType() {
        return 9;
    }

    @Override
    public byte getCommandType() {
        return 15;
    }
}
