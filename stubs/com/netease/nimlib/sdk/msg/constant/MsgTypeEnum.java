/*
 * Stand-in for the IM SDK's public API type MsgTypeEnum (not in the repository): the constant used.
 */
package com.netease.nimlib.sdk.msg.constant;

public enum MsgTypeEnum {
    image
}
