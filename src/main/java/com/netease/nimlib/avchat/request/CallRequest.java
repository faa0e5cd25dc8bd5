/*
 * Encodes an outgoing call as the chat type, the callee account list, two fixed empty strings and,
 * when given, a property block of push options. AVChatService builds it with one account and also
 * hands it to the CallFuture it returns.
 */
package com.netease.nimlib.avchat.request;

import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.net.protocol.pack.Pack;
import com.netease.nimlib.net.protocol.pack.PackHelper;
import com.netease.nimlib.net.protocol.property.Property;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;

import java.util.List;

/**
 * call
 */
public final class CallRequest extends Request {

    public List<String> accounts;
    public byte chatType;
    /**
     * sendFlag is public state only; encode does not write it.
     */
    public boolean sendFlag = false;
    private AVChatNotifyOption notifyOption = null;

    public CallRequest(List<String> accounts, byte chatType, AVChatNotifyOption notifyOption) {
        this.accounts = accounts;
        this.chatType = chatType;
        this.notifyOption = notifyOption;
    }

    @Override
    public final Pack encode() {
        Pack buffer = new Pack();
        // chat type
        buffer.putByte(chatType);
        // accounts
        PackHelper.packStringList(buffer, accounts);
        // Two empty strings are always written here, so the optional property block, if any, comes
        // after them.
        buffer.putString("");
        buffer.putString("");

        // push options
        if (notifyOption != null) {
            Property optionData = new Property();
            optionData.put(1, notifyOption.apnsInuse ? 1 : 0);
            optionData.put(2, notifyOption.apnsBadge ? 1 : 0);
            optionData.put(3, notifyOption.apnsWithPrefix ? 1 : 0);
            optionData.put(4, notifyOption.apnsContent);
            optionData.put(5, notifyOption.extendMessage);
            optionData.put(6, notifyOption.apnsPayload);
            optionData.put(7, notifyOption.pushSound);

            buffer.putProperty(optionData);
        }

        return buffer;
    }

    @Override
    public final byte getServiceType() {
        return 9;
    }

    @Override
    public final byte getCommandType() {
        return 1;
    }
}
