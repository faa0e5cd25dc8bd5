/*
 * Parses a service 9, command 3 message whose whole body is one string list, exposed as accounts.
 * No other fields are read.
 */
package com.netease.nimlib.avchat.response;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseId;
import com.netease.nimlib.net.protocol.pack.PackHelper;
import com.netease.nimlib.net.protocol.pack.Unpack;

import java.util.List;

/**
 * in session members, if from push then means members other than self
 */
@ResponseId(service = 9, command = "3")
public class MemberListResponse extends Response {
    public List<String> accounts;

    @Override
    public final Unpack parse(Unpack buffer) {
        accounts = PackHelper.unpackStringList(buffer);

        return null;
    }
}
