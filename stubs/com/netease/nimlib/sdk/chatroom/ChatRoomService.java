/*
 * Stand-in for the IM SDK's chat-room service (not in the repository): the members the room's screens call.
 * Each call is a request of service 13 over the link RequestSender holds, answered by the IM server stand-in
 * (imserver.ImServer), which keeps the rooms (one for each channel created by name) and relays the messages.
 * Callbacks run on the main thread; pushed messages and member changes go to ChatRoomServiceObserver.
 */
package com.netease.nimlib.sdk.chatroom;

import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.biz.RequestFuture;
import com.netease.nimlib.biz.RequestSender;
import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.net.protocol.pack.Pack;
import com.netease.nimlib.net.protocol.pack.Unpack;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomInfo;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChatRoomService {
    private static final int ENTER = 1, EXIT = 2, SEND = 3, MEMBER = 4, INFO = 5, MEMBERS = 6;
    private static final String UTF8 = "utf-8";
    private static final Handler main = new Handler(Looper.getMainLooper());

    /** An answer or push of service 13; its body is read by the handler below. */
    public static class Answer extends Response {
        Unpack body;

        @Override
        public Unpack parse(Unpack buffer) {
            body = buffer;
            return null;
        }
    }

    private static final class Call extends Request {
        private final byte command;
        private final Pack body;

        Call(int command, Pack body) {
            this.command = (byte) command;
            this.body = body;
        }

        @Override
        public Pack encode() {
            return body;
        }

        @Override
        public byte getServiceType() {
            return 13;
        }

        @Override
        public byte getCommandType() {
            return command;
        }
    }

    static {
        RequestSender.register(13, new ResponseHandler() {
            @Override
            public void onResponse(Response response) {
                Unpack in = ((Answer) response).body;
                Serializable result = null;
                if (response.isSuccess()) {
                    switch (response.getCommand()) {
                        case ENTER:
                        case INFO:
                            result = new ChatRoomInfo(in.popString(UTF8), in.popInt());
                            break;
                        case MEMBERS:
                            ArrayList<ChatRoomMember> members = new ArrayList<>();
                            String roomId = in.popString(UTF8);
                            for (int count = in.popInt(); count > 0; count--) {
                                members.add(member(roomId, in, true));
                            }
                            result = members;
                            break;
                        case SEND:
                            if (getRequest(response) == null) {
                                ChatRoomMessage message = new ChatRoomMessage(in.popString(UTF8), in.popString(UTF8), in.popString(UTF8));
                                message.setRemoteExtension(ChatRoomMessage.fromJson(in.popString(UTF8)));
                                ChatRoomServiceObserver.receive(message);
                            }
                            break;
                        case MEMBER:
                            String room = in.popString(UTF8);
                            ChatRoomServiceObserver.memberChanged(member(room, in, false));
                            break;
                    }
                }
                postResponse(response, result);
            }
        }, Answer.class, ENTER, EXIT, SEND, MEMBER, INFO, MEMBERS);
    }

    // account, nick, avatar, whether the creator, then for a change whether it came in
    private static ChatRoomMember member(String roomId, Unpack in, boolean present) {
        return new ChatRoomMember(roomId, in.popString(UTF8), in.popString(UTF8), in.popString(UTF8), in.popBoolean(),
                present || in.popBoolean());
    }

    private static <T> InvocationFuture<T> call(int command, Pack body) {
        Call call = new Call(command, body);
        final RequestFuture<T> future = new RequestFuture<>(call);
        RequestSender.getInstance().send(call);
        return callback -> main.post(() -> future.setCallback(callback));
    }

    /** Enters the room (the channel of that name) as this nick with this avatar; gives its creator and count. */
    public InvocationFuture<ChatRoomInfo> enterChatRoom(String roomId, String nick, String avatar) {
        return call(ENTER, new Pack().putString(roomId).putString(nick).putString(avatar));
    }

    public void exitChatRoom(String roomId) {
        call(EXIT, new Pack().putString(String.valueOf(roomId)));
    }

    /** Sends the message to the others in its room. */
    public InvocationFuture<Void> sendMessage(ChatRoomMessage message, boolean resend) {
        return call(SEND, new Pack().putString(String.valueOf(message.getSessionId())).putString(message.getContent())
                .putString(ChatRoomMessage.toJson(message.getRemoteExtension())));
    }

    public InvocationFuture<ChatRoomInfo> fetchRoomInfo(String roomId) {
        return call(INFO, new Pack().putString(String.valueOf(roomId)));
    }

    /** The members in the room, in the order they came in. */
    public InvocationFuture<List<ChatRoomMember>> fetchRoomMembers(String roomId) {
        return call(MEMBERS, new Pack().putString(String.valueOf(roomId)));
    }
}
