/*
 * Decodes the service 11 command 1 reply into public fields, which RtsResponseHandler copies into
 * an RTSData when the call succeeds. unpackBody pops values in the exact wire order, so moving any
 * pop shifts every field read after it.
 */
package com.netease.nimlib.rts.notify;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseId;
import com.netease.nimlib.net.protocol.marshal.Property;
import com.netease.nimlib.net.protocol.marshal.StringLongMap;
import com.netease.nimlib.net.protocol.pack.PackHelper;
import com.netease.nimlib.net.protocol.pack.Unpack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@ResponseId(serviceId = 11, commandIds = {"1"})
public class CallNotify extends Response {
    public long callId;
    public long callerId;
    public long sessionId;
    public List<TunnelInfo> tunnelInfos;
    public List<String> accounts;
    public Map<String, Long> extras;
    public boolean p2p;
    public String callerAccount;

    @Override
    public final Unpack unpackBody(Unpack unpack) {
        this.callId = unpack.popLong();
        this.callerId = unpack.popLong();
        this.sessionId = unpack.popLong();
        // This count prefixes the tunnel properties; each of the next tunnelCount properties
        // becomes one TunnelInfo, and a count of zero yields an empty list.
        int tunnelCount = unpack.popInt();
        // Capacity 3 is only a starting size; the list grows past it, so five tunnels give five
        // entries.
        this.tunnelInfos = new ArrayList<>(3);

        for(int i = 0; i < tunnelCount; ++i) {
            Property tunnelProperty = PackHelper.unpackProperty(unpack);
            TunnelInfo tunnelInfo = new TunnelInfo(tunnelProperty);
            this.tunnelInfos.add(tunnelInfo);
        }

        this.accounts = PackHelper.unpackStringList(unpack);
        StringLongMap extraMap = new StringLongMap();
        // The extras map is read through a StringLongMap marshallable, and its values map is then
        // exposed directly.
        unpack.popMarshallable(extraMap);
        this.extras = extraMap.values;
        this.p2p = unpack.popBoolean();
        this.callerAccount = unpack.popString("utf-8");
        return null;
    }
}
