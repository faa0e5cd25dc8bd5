/*
 * Parses a service 9, command 11 message whose body is a single property block. PackHelper decodes
 * it and the result is kept in payload.
 */
package com.netease.nimlib.avchat.response;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseId;
import com.netease.nimlib.net.protocol.pack.PackHelper;
import com.netease.nimlib.net.protocol.pack.Unpack;
import com.netease.nimlib.net.protocol.property.Property;

@ResponseId(service = 9, command = "11")
public class PayloadResponse extends Response {
    public Property payload;

    @Override
    public final Unpack parse(Unpack buffer) {
        payload = PackHelper.unpackProperty(buffer);

        return null;
    }
}
