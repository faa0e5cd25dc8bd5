/*
 * An answer without a body; also what RequestSender makes of an answer no class is registered for.
 */
package com.netease.nimlib.biz.response.common;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.net.protocol.pack.Unpack;

public class EmptyResponse extends Response {
    @Override
    public Unpack parse(Unpack buffer) {
        return null;
    }
}
