/*
 * Decodes replies for service 11 commands 10, 4 and 8, which carry no body fields, so unpackBody
 * reads nothing and returns null.
 */
package com.netease.nimlib.rts.notify;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseId;
import com.netease.nimlib.net.protocol.pack.Unpack;

@ResponseId(serviceId = 11, commandIds = {"10", "4", "8"})
public class BaseRtsNotify extends Response {
    @Override
    public final Unpack unpackBody(Unpack unpack) {
        return null;
    }
}
