/*
 * Stand-in for the IM SDK's public API type MsgTypeEnum (not in the repository): the kinds of message the app meets.
 */
package com.netease.nimlib.sdk.msg.constant;

public enum MsgTypeEnum {
    image, text, custom
}
