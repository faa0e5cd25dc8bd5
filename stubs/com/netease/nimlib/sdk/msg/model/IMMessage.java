/*
 * Stand-in for the IM SDK's public API type IMMessage (not in the repository): the member called.
 */
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;

public interface IMMessage {
    MsgTypeEnum getMsgType();
}
