/*
 * Base of the requests sent through RequestSender. The avchat requests name their methods
 * encode/getServiceType/getCommandType, the rts requests packRequest/getServiceId/getCommandId;
 * each name answers through the other, so a subclass overrides one of each pair.
 */
package com.netease.nimlib.biz.request;

import com.netease.nimlib.biz.RequestFuture;
import com.netease.nimlib.net.protocol.pack.Pack;

public abstract class Request {
    /** serial that the answer carries back; 0 until given one */
    public int transaction;
    /** who waits for the answer, if anyone */
    public RequestFuture<?> future;

    public Pack encode() { return packRequest(); }

    public Pack packRequest() { return encode(); }

    public byte getServiceType() { return getServiceId(); }

    public byte getServiceId() { return getServiceType(); }

    public byte getCommandType() { return getCommandId(); }

    public byte getCommandId() { return getCommandType(); }
}
