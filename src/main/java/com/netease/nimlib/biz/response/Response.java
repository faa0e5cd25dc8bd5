/*
 * Base of the answers and pushes that RequestSender reads off the link. The header fields are set
 * by RequestSender; the body is read by parse (avchat) or unpackBody (rts), each answering through
 * the other, only when the answer reports success.
 */
package com.netease.nimlib.biz.response;

import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.net.protocol.pack.Unpack;

public abstract class Response {
    public byte service;
    public byte command;
    public int code;
    public boolean offline;
    /** the request this answers, null for a push */
    public Request request;

    public Unpack parse(Unpack buffer) { return unpackBody(buffer); }

    public Unpack unpackBody(Unpack unpack) { return parse(unpack); }

    public byte getCommand() { return command; }

    public boolean isSuccess() { return code == 200; }

    /** true when the server held this push until the account came online */
    public boolean isOffline() { return offline; }
}
