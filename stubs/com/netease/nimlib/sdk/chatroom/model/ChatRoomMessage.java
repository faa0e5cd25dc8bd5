/*
 * Stand-in for the IM SDK's ChatRoomMessage (not in the repository): a text in a room, who sent it (null for
 * one made here) and the sender's remote extension.
 */
package com.netease.nimlib.sdk.chatroom.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ChatRoomMessage {
    private final String roomId;
    private final String fromAccount;
    private final String content;
    private Map<String, Object> remoteExtension;

    public ChatRoomMessage(String roomId, String fromAccount, String content) {
        this.roomId = roomId;
        this.fromAccount = fromAccount;
        this.content = content;
    }

    public String getSessionId() {
        return roomId;
    }

    public String getFromAccount() {
        return fromAccount;
    }

    public String getContent() {
        return content;
    }

    public Map<String, Object> getRemoteExtension() {
        return remoteExtension;
    }

    public void setRemoteExtension(Map<String, Object> remoteExtension) {
        this.remoteExtension = remoteExtension;
    }

    public static String toJson(Map<String, Object> extension) {
        return extension == null ? "" : new JSONObject(extension).toString();
    }

    public static Map<String, Object> fromJson(String json) {
        if (json.isEmpty()) {
            return null;
        }
        Map<String, Object> extension = new HashMap<>();
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extension.put(key, object.get(key));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(json, e);
        }
        return extension;
    }
}
