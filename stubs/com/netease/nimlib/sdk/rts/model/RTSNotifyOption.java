/*
 * Stand-in for the IM SDK's public API type RTSNotifyOption (not in the repository): the push options of a real-time session.
 */
package com.netease.nimlib.sdk.rts.model;

import java.io.Serializable;

public class RTSNotifyOption implements Serializable {
    public boolean apnsInuse;
    public boolean apnsBadge;
    public boolean apnsWithPrefix;
    public String apnsContent;
    public String extendMessage;
    public String apnsPayload;
    public String apnsSound;
}
