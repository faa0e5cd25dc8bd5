/*
 * Stand-in for the IM SDK's ChatRoomInfo (not in the repository): a room's creator and how many are in it.
 */
package com.netease.nimlib.sdk.chatroom.model;

import java.io.Serializable;

public class ChatRoomInfo implements Serializable {
    private final String creator;
    private final int onlineUserCount;

    public ChatRoomInfo(String creator, int onlineUserCount) {
        this.creator = creator;
        this.onlineUserCount = onlineUserCount;
    }

    public String getCreator() {
        return creator;
    }

    public int getOnlineUserCount() {
        return onlineUserCount;
    }
}
