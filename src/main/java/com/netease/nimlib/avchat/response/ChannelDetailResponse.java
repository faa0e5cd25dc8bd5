/*
 * Parses a service 9, command 14 reply describing a channel: the own uid, the channel id, an
 * account-to-uid map, then the name, extra and secret strings. Values are read in wire order, so
 * the map must be unmarshalled before the strings that follow it.
 */
package com.netease.nimlib.avchat.response;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseId;
import com.netease.nimlib.net.protocol.pack.Unpack;
import com.netease.nimlib.net.protocol.property.StringLongMap;

import java.util.Map;

@ResponseId(service = 9, command = "14")
public class ChannelDetailResponse extends Response {
    public long uid;
    public long channelId;
    public Map<String, Long> uidMap;
    public String name;
    public String extra;
    private String secret;

    @Override
    public final Unpack parse(Unpack buffer) {
        uid = buffer.getLong();
        channelId = buffer.getLong();
        StringLongMap uidMapData = new StringLongMap();
        buffer.unmarshal(uidMapData);
        uidMap = uidMapData.data;

        name = buffer.getString("utf-8");
        extra = buffer.getString("utf-8");
        secret = buffer.getString("utf-8");

        return null;
    }
}
