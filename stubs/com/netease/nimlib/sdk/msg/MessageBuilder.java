/*
 * Stand-in for the IM SDK's MessageBuilder (not in the repository): makes the messages the app sends.
 */
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.biz.RequestSender;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

public class MessageBuilder {
    public static IMMessage createTextMessage(String sessionId, String text) {
        return new IMMessage(sessionId, RequestSender.getInstance().account, MsgTypeEnum.text, text, null, System.currentTimeMillis());
    }
}
