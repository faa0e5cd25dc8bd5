/*
 * One call or joined channel: the other side's account, the type, the chat (channel) id, this
 * side's uid, the channel token and the uids of the members.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatData;

import java.io.Serializable;
import java.util.Map;

public class AVChatDataImpl extends AVChatData implements Serializable {
    public String peerAccount;
    public AVChatType chatType;
    public long chatId;
    public long uid;
    public long timestamp;
    public String token;
    public String extra;
    public Map<String, Long> uidMap;

    public AVChatDataImpl(String peerAccount, byte chatType, long chatId) {
        this.peerAccount = peerAccount;
        this.chatId = chatId;
        for (AVChatType type : AVChatType.values()) {
            if (type.getValue() == chatType) {
                this.chatType = type;
            }
        }
    }

    public String getAccount() {
        return peerAccount;
    }

    public AVChatType getChatType() {
        return chatType;
    }

    public long getChatId() {
        return chatId;
    }
}
