/*
 * Implements the AV chat API by turning each call into a protocol request, tagging it with the
 * service's transaction and handing it to the RequestSender singleton. Each method but
 * queryUserAccountUidMapping returns a future of the sent request. accept,
 * reject and hangUp also update the locally stored call record found by chat id, marking it
 * Success or Rejected or saving a duration. Each request gets its transaction before it is sent.
 */
package com.netease.nimlib.avchat.service;

import com.netease.nimlib.avchat.AVChatDataImpl;
import com.netease.nimlib.avchat.AVChatRecordFinder;
import com.netease.nimlib.avchat.AVChatRecordImpl;
import com.netease.nimlib.avchat.AVChatRecordWriter;
import com.netease.nimlib.avchat.AVChatServiceApi;
import com.netease.nimlib.avchat.CreateChannelResult;
import com.netease.nimlib.avchat.KeepCallingResult;
import com.netease.nimlib.avchat.request.CallAnswerRequest;
import com.netease.nimlib.avchat.request.CallRequest;
import com.netease.nimlib.avchat.protocol.request.call.ControlCommandRequest;
import com.netease.nimlib.avchat.request.CreateChannelRequest;
import com.netease.nimlib.avchat.request.HangUpRequest;
import com.netease.nimlib.avchat.request.JoinChannelRequest;
import com.netease.nimlib.avchat.request.KeepCallingRequest;
import com.netease.nimlib.avchat.request.QueryUidMappingRequest;
import com.netease.nimlib.biz.RequestFuture;
import com.netease.nimlib.biz.RequestSender;
import com.netease.nimlib.log.LogUtil;
import com.netease.nimlib.service.AbstractService;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.avchat.constant.AVChatControlCommand;
import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;

import java.util.ArrayList;
import java.util.List;

public class AVChatService extends AbstractService implements AVChatServiceApi {

    @Override
    public AbortableFuture<AVChatDataImpl> call(String account, AVChatType callType,
            AVChatNotifyOption option) {
        // The wire request takes a list, so the single callee is wrapped in a one-element list.
        List<String> accounts = new ArrayList<>(1);
        accounts.add(account);
        CallRequest request =
                new CallRequest(accounts, (byte) callType.getValue(), option);
        request.transaction = getTransaction();
        RequestSender.getInstance().send(request);

        // The same request object is passed as both request arguments of CallFuture.
        return new CallFuture(this, request, request);
    }

    @Override
    public InvocationFuture<Void> accept(AVChatDataImpl data) {
        // A null data sends nothing, saves no record and returns null.
        if (data != null) {
            CallAnswerRequest answer = new CallAnswerRequest(data.getAccount(),
                    (byte) data.getChatType().getValue(), data.getChatId(), true);
            answer.transaction = getTransaction();
            RequestSender.getInstance().send(answer);

            // save record, accept call
            AVChatRecordImpl callRecord =
                    AVChatRecordFinder.find(data.getChatId());
            if (callRecord != null) {
                callRecord.state = AVChatRecordState.Success;
                AVChatRecordWriter.save(callRecord);
            }
            return new RequestFuture<>(answer);
        }

        return null;
    }

    @Override
    public InvocationFuture<Void> reject(AVChatDataImpl data) {
        // Same flow as accept, but with false as the answer flag and Rejected as the saved state.
        if (data != null) {
            CallAnswerRequest answer = new CallAnswerRequest(data.getAccount(),
                    (byte) data.getChatType().getValue(), data.getChatId(), false);
            answer.transaction = getTransaction();
            RequestSender.getInstance().send(answer);

            // save record, reject
            AVChatRecordImpl callRecord =
                    AVChatRecordFinder.find(data.getChatId());
            if (callRecord != null) {
                callRecord.state = AVChatRecordState.Rejected;
                AVChatRecordWriter.save(callRecord);
            }
            return new RequestFuture<>(answer);
        }

        return null;
    }

    @Override
    public InvocationFuture<Void> hangUp(long chatId) {
        // The hang-up request is sent whether or not a local record exists.
        HangUpRequest hangup = new HangUpRequest(chatId);
        hangup.transaction = getTransaction();
        RequestSender.getInstance().send(hangup);

        // save call duration
        AVChatRecordImpl callRecord =
                AVChatRecordFinder.find(chatId);
        if (callRecord != null) {
            // A duration is stored only for calls marked Success, which accept sets. A record in
            // any other state is left unchanged.
            if (callRecord.getState() == AVChatRecordState.Success) {
                // Elapsed milliseconds since record.time are cast to int, divided by 1000 and
                // floored at 0. For example, 65,400 ms gives 65 seconds, and a current time
                // earlier than record.time gives 0.
                callRecord.duration =
                        Math.max((int) (System.currentTimeMillis() - callRecord.time) / 1000, 0);
                AVChatRecordWriter.save(callRecord);
            }
        }

        return new RequestFuture<>(hangup);
    }

    @Override
    public AbortableFuture<AVChatDataImpl> joinChannelByName(
            String channelName) {
        JoinChannelRequest join = new JoinChannelRequest(channelName);
        join.transaction = getTransaction();
        RequestSender.getInstance().send(join);

        // Returns a JoinChannelFuture around the sent request, the same way call does with
        // CallFuture.
        return new JoinChannelFuture(this, join, join);
    }

    @Override
    public void queryUserAccountUidMapping(String userAccount, List<Long> uids) {
        QueryUidMappingRequest request = new QueryUidMappingRequest(userAccount, uids);
        request.transaction = getTransaction();
        RequestSender.getInstance().send(request);
    }

    @Override
    public InvocationFuture<CreateChannelResult> createChannelByName(String channelName, String channelExtra) {
        CreateChannelRequest request = new CreateChannelRequest(channelName, channelExtra);
        request.transaction = getTransaction();
        RequestSender.getInstance().send(request);
        return new RequestFuture<>(request);
    }

    @Override
    public InvocationFuture<Void> sendControlCommand(long sessionId, AVChatControlCommand command) {
        LogUtil.log("AVChatService", "send control command " + command.getValue());
        // The command's value is narrowed to a byte for the request.
        ControlCommandRequest request = new ControlCommandRequest(sessionId, (byte) command.getValue());
        request.transaction = getTransaction();
        RequestSender.getInstance().send(request);

        return new RequestFuture<>(request);
    }

    @Override
    public InvocationFuture<KeepCallingResult> sendKeepCallingNotifyToIOS(AVChatDataImpl data) {
        // Unlike accept and reject, data is used without a null check, so it must be non-null.
        // peerAccount is read directly rather than through getAccount.
        KeepCallingRequest request = new KeepCallingRequest(data.peerAccount,
                (byte) data.getChatType().getValue(), data.getChatId());
        request.transaction = getTransaction();
        RequestSender.getInstance().send(request);

        return new RequestFuture<>(request);
    }
}
