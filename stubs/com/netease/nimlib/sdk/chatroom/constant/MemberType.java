/*
 * Stand-in for the IM SDK's MemberType (not in the repository): the creator of a room or anyone else.
 */
package com.netease.nimlib.sdk.chatroom.constant;

public enum MemberType {
    NORMAL(0), CREATOR(1);

    private final int value;

    MemberType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
