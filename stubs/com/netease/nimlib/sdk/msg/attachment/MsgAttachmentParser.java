/*
 * Stand-in for the IM SDK's public API type MsgAttachmentParser (not in the repository): the app's reader of the
 * custom attachments that come in.
 */
package com.netease.nimlib.sdk.msg.attachment;

public interface MsgAttachmentParser {
    MsgAttachment parse(String json);
}
