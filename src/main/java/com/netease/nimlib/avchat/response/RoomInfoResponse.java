/*
 * Parses a service 9, command 1 session reply in this order: uid, channel id and timestamp; three
 * skipped string lists; the member accounts list; an account-to-uid map; then name and extra.
 * Every read moves the buffer forward. The skipped lists must still be unpacked, or the later
 * fields would not line up.
 */
package com.netease.nimlib.avchat.response;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseId;
import com.netease.nimlib.net.protocol.pack.PackHelper;
import com.netease.nimlib.net.protocol.pack.Unpack;
import com.netease.nimlib.net.protocol.property.StringLongMap;

import java.util.List;
import java.util.Map;

/**
 * session info
 */
@ResponseId(service = 9, command = "1")
public class RoomInfoResponse extends Response {
    public long uid;
    public long channelId;
    public long timestamp;
    public List<String> memberAccounts;
    public Map<String, Long> uidMap;
    public String name;
    public String extra;

    @Override
    public final Unpack parse(Unpack buffer) {
        uid = buffer.getLong();
        channelId = buffer.getLong();
        timestamp = buffer.getLong();
        PackHelper.unpackStringList(buffer); // always ignore
        PackHelper.unpackStringList(buffer); // always ignore
        PackHelper.unpackStringList(buffer); // always ignore
        memberAccounts = PackHelper.unpackStringList(buffer);
        StringLongMap map = new StringLongMap();
        buffer.unmarshal(map);
        uidMap = map.data;
        name = buffer.getString("utf-8");
        extra = buffer.getString("utf-8");

        return null;
    }
}
