/*
 * The future of joining a channel: gives the channel's AVChatDataImpl once joined.
 */
package com.netease.nimlib.avchat.service;

import com.netease.nimlib.avchat.AVChatDataImpl;
import com.netease.nimlib.avchat.request.JoinChannelRequest;
import com.netease.nimlib.biz.RequestFuture;

final class JoinChannelFuture extends RequestFuture<AVChatDataImpl> {
    JoinChannelFuture(AVChatService service, JoinChannelRequest request, JoinChannelRequest sent) {
        super(sent);
    }
}
