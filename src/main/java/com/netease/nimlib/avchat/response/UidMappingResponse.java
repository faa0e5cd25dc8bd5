/*
 * Parses a service 9, command 15 reply: a sequence number, then an account-to-uid map exposed as
 * uidMap. The long must be read first because fields are consumed in order.
 */
package com.netease.nimlib.avchat.response;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseId;
import com.netease.nimlib.net.protocol.pack.Unpack;
import com.netease.nimlib.net.protocol.property.StringLongMap;

import java.util.Map;

@ResponseId(service = 9, command = "15")
public class UidMappingResponse extends Response {
    public Map<String, Long> uidMap;
    private long sequence;

    @Override
    public final Unpack parse(Unpack buffer) {
        sequence = buffer.getLong();

        StringLongMap map = new StringLongMap();
        buffer.unmarshal(map);
        uidMap = map.data;

        return null;
    }
}
