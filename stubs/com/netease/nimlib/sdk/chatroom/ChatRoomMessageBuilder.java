/*
 * Stand-in for the IM SDK's ChatRoomMessageBuilder (not in the repository): makes the messages the app sends.
 */
package com.netease.nimlib.sdk.chatroom;

import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;

public class ChatRoomMessageBuilder {
    public static ChatRoomMessage createChatRoomTextMessage(String roomId, String text) {
        return new ChatRoomMessage(roomId, null, text);
    }
}
