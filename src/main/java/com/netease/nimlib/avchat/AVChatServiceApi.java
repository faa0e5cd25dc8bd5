/*
 * The AV-chat signalling that AVChatService offers.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.avchat.constant.AVChatControlCommand;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;

import java.util.List;

/**
 * The future types match what AVChatResponseHandler posts: an AVChatDataImpl for call and channel
 * answers, and CreateChannelResult or KeepCallingResult for those two answers.
 */
public interface AVChatServiceApi {
    AbortableFuture<AVChatDataImpl> call(String account, AVChatType callType, AVChatNotifyOption option);

    InvocationFuture<Void> accept(AVChatDataImpl data);

    InvocationFuture<Void> reject(AVChatDataImpl data);

    InvocationFuture<Void> hangUp(long chatId);

    AbortableFuture<AVChatDataImpl> joinChannelByName(String channelName);

    /**
     * Returns nothing; the mapping answers for service 9, command 15 are merged into
     * AVChatResponseHandler.uidMap instead.
     */
    void queryUserAccountUidMapping(String userAccount, List<Long> uids);

    InvocationFuture<CreateChannelResult> createChannelByName(String channelName, String channelExtra);

    InvocationFuture<Void> sendControlCommand(long sessionId, AVChatControlCommand command);

    InvocationFuture<KeepCallingResult> sendKeepCallingNotifyToIOS(AVChatDataImpl data);
}
