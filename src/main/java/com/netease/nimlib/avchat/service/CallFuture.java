/*
 * The future of a call: gives the call's AVChatDataImpl once the server has set it up.
 */
package com.netease.nimlib.avchat.service;

import com.netease.nimlib.avchat.AVChatDataImpl;
import com.netease.nimlib.avchat.request.CallRequest;
import com.netease.nimlib.biz.RequestFuture;

final class CallFuture extends RequestFuture<AVChatDataImpl> {
    CallFuture(AVChatService service, CallRequest request, CallRequest sent) {
        super(sent);
    }
}
