/*
 * Stand-in for the IM SDK's public API type MsgAttachment (not in the repository): what a custom message carries,
 * sent as JSON.
 */
package com.netease.nimlib.sdk.msg.attachment;

public interface MsgAttachment {
    String toJson();
}
