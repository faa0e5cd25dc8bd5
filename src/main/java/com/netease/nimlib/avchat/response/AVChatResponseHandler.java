/*
 * Handles the AV-chat answers and pushes (services 9 and 4). Call and join answers become the
 * call's AVChatDataImpl with the token the server sent just before; an incoming call is recorded
 * and broadcast to the app as ACTION.RECEIVE_AVCHAT_NOTIFICATION; uid mappings are kept in uidMap.
 */
package com.netease.nimlib.avchat.response;

import android.content.Context;
import android.content.Intent;

import com.netease.nimlib.NimContext;
import com.netease.nimlib.avchat.AVChatDataImpl;
import com.netease.nimlib.avchat.AVChatRecordFinder;
import com.netease.nimlib.avchat.AVChatRecordImpl;
import com.netease.nimlib.avchat.AVChatRecordWriter;
import com.netease.nimlib.avchat.CreateChannelResult;
import com.netease.nimlib.avchat.KeepCallingResult;
import com.netease.nimlib.avchat.request.CallRequest;
import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;

import java.util.HashMap;
import java.util.Map;

public final class AVChatResponseHandler extends ResponseHandler {
    /** account to uid, from the uid-mapping answers */
    public static final Map<String, Long> uidMap = new HashMap<>();
    /**
     * Maps a channel id to its token. Entries come from the token push (command 7) and are read by
     * data(); if a token has not arrived before its answer, the data carries a null token.
     */
    private static final Map<Long, String> tokens = new HashMap<>();

    @Override
    public void onResponse(Response response) {
        // RequestSender reads a body only on success, so a failed answer is posted with a null
        // result and the future reports the code.
        if (!response.isSuccess()) {
            postResponse(response, null);
            return;
        }
        switch (response.getCommand()) {
            case 1:
                RoomInfoResponse room = (RoomInfoResponse) response;
                // The room answer has only channel details, so the caller's own CallRequest
                // supplies the peer and the call type; only its first account is used.
                CallRequest call = (CallRequest) getRequest(room);
                postResponse(room, data(call.accounts.get(0), call.chatType, room.channelId, room.uid, room.uidMap,
                        room.timestamp, room.extra));
                break;
            case 2:
                CallInfoResponse info = (CallInfoResponse) response;
                AVChatDataImpl incoming = data(info.account, info.type, info.channelId, info.uid, info.uidMap,
                        info.timestamp, info.extra);
                // A record is written only the first time this channel id is seen, as Missed with
                // the push's timestamp; a repeated push for the same channel keeps the stored
                // record and state.
                if (AVChatRecordFinder.find(info.channelId) == null) {
                    AVChatRecordImpl record = new AVChatRecordImpl();
                    record.chatId = info.channelId;
                    record.account = info.account;
                    record.state = AVChatRecordState.Missed;
                    record.time = info.timestamp;
                    AVChatRecordWriter.save(record);
                }
                Context context = NimContext.getContext();
                // The action and the permission are both prefixed with the app's package name, so
                // only that app's receivers that hold that permission get the incoming call.
                Intent intent = new Intent(context.getPackageName() + ".ACTION.RECEIVE_AVCHAT_NOTIFICATION");
                intent.putExtra("com.netease.nim.EXTRA.BROADCAST_MSG", incoming);
                context.sendBroadcast(intent, context.getPackageName() + ".permission.RECEIVE_MSG");
                break;
            case 7:
                // The token push answers no request, so nothing is posted; the token is only
                // stored for later data() calls on the same channel.
                ChannelTokenResponse token = (ChannelTokenResponse) response;
                tokens.put(token.channelId, token.token);
                break;
            case 12:
                CallStatusResponse status = (CallStatusResponse) response;
                postResponse(status, new KeepCallingResult(status.online));
                break;
            case 13:
                postResponse(response, new CreateChannelResult(((ChannelIdResponse) response).channelId));
                break;
            case 14:
                ChannelDetailResponse detail = (ChannelDetailResponse) response;
                // A channel detail has no peer and uses type 0; if no AVChatType has value 0,
                // chatType stays null.
                postResponse(detail, data(null, (byte) 0, detail.channelId, detail.uid, detail.uidMap, 0, detail.extra));
                break;
            case 15:
                // putAll merges, so an account seen again gets its newest uid and the other
                // accounts stay.
                uidMap.putAll(((UidMappingResponse) response).uidMap);
                postResponse(response, null);
                break;
            default:
                postResponse(response, null);
                break;
        }
    }

    /**
     * Builds the data that the futures and the broadcast carry; the token is looked up by chatId,
     * the same channel-id key that the token push stores under.
     */
    private static AVChatDataImpl data(String peerAccount, byte chatType, long chatId, long uid,
            Map<String, Long> uidMap, long timestamp, String extra) {
        AVChatDataImpl data = new AVChatDataImpl(peerAccount, chatType, chatId);
        data.uid = uid;
        data.uidMap = uidMap;
        data.timestamp = timestamp;
        data.extra = extra;
        data.token = tokens.get(chatId);
        return data;
    }
}
