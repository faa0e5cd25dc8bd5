/*
 * Stand-in for the IM SDK's public API type RTSTunType (not in the repository): the kind of a session's tunnel.
 */
package com.netease.nimlib.sdk.rts.constant;

public enum RTSTunType {
    AUDIO((byte) 1), DATA((byte) 2);

    public final byte value;

    RTSTunType(byte value) {
        this.value = value;
    }

    public static RTSTunType typeOfValue(byte value) {
        for (RTSTunType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
