/*
 * Stand-in for the IM SDK's ChatRoomMember (not in the repository): one member of a room as it entered.
 */
package com.netease.nimlib.sdk.chatroom.model;

import com.netease.nimlib.sdk.chatroom.constant.MemberType;

import java.io.Serializable;

public class ChatRoomMember implements Serializable {
    private final String roomId;
    private final String account;
    private final String nick;
    private final String avatar;
    private final boolean creator;
    private final boolean online;

    public ChatRoomMember(String roomId, String account, String nick, String avatar, boolean creator, boolean online) {
        this.roomId = roomId;
        this.account = account;
        this.nick = nick;
        this.avatar = avatar;
        this.creator = creator;
        this.online = online;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getAccount() {
        return account;
    }

    public String getNick() {
        return nick;
    }

    public String getAvatar() {
        return avatar;
    }

    public MemberType getMemberType() {
        return creator ? MemberType.CREATOR : MemberType.NORMAL;
    }

    /** false when this tells of the member going out */
    public boolean isOnline() {
        return online;
    }
}
