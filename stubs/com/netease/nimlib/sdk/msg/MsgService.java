/*
 * Stand-in for the IM SDK's message service (not in the repository): one-to-one messages over the link
 * RequestSender holds, as requests and pushes of service 7 of the IM server stand-in (imserver.ImServer), which
 * relays each to its account. The messages of each account sent and received in this run are kept here, as the
 * SDK keeps them on the device; one that comes in goes to the MsgServiceObserve observers. All of it runs on the
 * main thread, where RequestSender hands over what comes in.
 */
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.biz.RequestSender;
import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.net.protocol.pack.Pack;
import com.netease.nimlib.net.protocol.pack.Unpack;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MsgService {
    private static final String UTF8 = "utf-8";
    /** by the account they belong to, oldest first */
    private static final Map<String, List<IMMessage>> messages = new HashMap<>();
    private static MsgAttachmentParser parser;

    /** A message pushed to this account: from, to, type, content, attachment JSON ("" for none), time. */
    public static class Push extends Response {
        IMMessage message;

        @Override
        public Unpack parse(Unpack in) {
            if (in.size() == 0) // the answer to a message sent
                return null;
            String from = in.popString(UTF8), to = in.popString(UTF8);
            MsgTypeEnum type = MsgTypeEnum.valueOf(in.popString(UTF8));
            String content = in.popString(UTF8), attachment = in.popString(UTF8);
            message = new IMMessage(from, from, type, content, attachment.isEmpty() || parser == null ? null : parser.parse(attachment), in.popLong());
            keep(to, message);
            return null;
        }
    }

    static {
        RequestSender.register(7, new ResponseHandler() {
            @Override
            public void onResponse(Response response) {
                if (response.isSuccess() && getRequest(response) == null) {
                    List<Observer<?>> observers;
                    synchronized (NIMClient.observers) {
                        observers = new ArrayList<>(NIMClient.observers.getOrDefault("observeReceiveMessage", Collections.emptyList()));
                    }
                    for (Observer<?> observer : observers)
                        ((Observer<List<IMMessage>>) observer).onEvent(Collections.singletonList(((Push) response).message));
                }
            }
        }, Push.class, 1);
    }

    private static void keep(String account, IMMessage message) {
        messages.computeIfAbsent(account, a -> new ArrayList<>()).add(message);
    }

    public void registerCustomAttachmentParser(MsgAttachmentParser parser) {
        MsgService.parser = parser;
    }

    /** Sends the message to its session's account. */
    public void sendMessage(final IMMessage message, boolean resend) {
        keep(message.getFromAccount(), message);
        final MsgAttachment attachment = message.getAttachment();
        RequestSender.getInstance().send(new Request() {
            @Override
            public Pack encode() {
                return new Pack().putString(message.getSessionId()).putString(message.getMsgType().name())
                        .putString(message.getContent()).putString(attachment == null ? "" : attachment.toJson());
            }

            @Override
            public byte getServiceType() {
                return 7;
            }

            @Override
            public byte getCommandType() {
                return 1;
            }
        });
    }

    /** The messages of this account with that account, oldest first. */
    public List<IMMessage> queryMessageList(String account) {
        List<IMMessage> list = new ArrayList<>();
        for (IMMessage message : messages.getOrDefault(RequestSender.getInstance().account, Collections.emptyList()))
            if (message.getSessionId().equals(account))
                list.add(message);
        return list;
    }

    /** The last message of this account with each account, the latest first. */
    public List<IMMessage> queryRecentContacts() {
        Map<String, IMMessage> last = new LinkedHashMap<>();
        for (IMMessage message : messages.getOrDefault(RequestSender.getInstance().account, Collections.emptyList())) {
            last.remove(message.getSessionId());
            last.put(message.getSessionId(), message);
        }
        List<IMMessage> list = new ArrayList<>(last.values());
        Collections.reverse(list);
        return list;
    }
}
