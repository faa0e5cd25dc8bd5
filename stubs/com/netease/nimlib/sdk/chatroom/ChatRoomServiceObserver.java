/*
 * Stand-in for the IM SDK's chat-room observer service (not in the repository): who gets the messages the
 * other members send and the members coming in and going out (see ChatRoomService), on the main thread.
 */
package com.netease.nimlib.sdk.chatroom;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatRoomServiceObserver {
    private static final List<Observer<List<ChatRoomMessage>>> messages = new CopyOnWriteArrayList<>();
    private static final List<Observer<ChatRoomMember>> members = new CopyOnWriteArrayList<>();

    public void observeReceiveMessage(Observer<List<ChatRoomMessage>> observer, boolean register) {
        if (register) messages.add(observer);
        else messages.remove(observer);
    }

    /** A member's isOnline() tells whether the member came in or went out. */
    public void observeMemberChange(Observer<ChatRoomMember> observer, boolean register) {
        if (register) members.add(observer);
        else members.remove(observer);
    }

    static void receive(ChatRoomMessage message) {
        for (Observer<List<ChatRoomMessage>> observer : messages) {
            observer.onEvent(Collections.singletonList(message));
        }
    }

    static void memberChanged(ChatRoomMember member) {
        for (Observer<ChatRoomMember> observer : members) {
            observer.onEvent(member);
        }
    }
}
