/*
 * Stand-in for the IM SDK's public API type AVChatNotifyOption (not in the repository): the push options of a call.
 */
package com.netease.nimlib.sdk.avchat.model;

public class AVChatNotifyOption {
    public boolean apnsInuse;
    public boolean apnsBadge;
    public boolean apnsWithPrefix;
    public String apnsContent;
    public String extendMessage;
    public String apnsPayload;
    public String pushSound;
}
