/*
 * Stand-in for the IM SDK's public API type RTSCommonEvent (not in the repository): a session event with its type and session.
 */
package com.netease.nimlib.sdk.rts.model;

import com.netease.nimlib.sdk.rts.constant.RTSEventType;

public class RTSCommonEvent {
    public final RTSEventType eventType;
    public final RTSData data;

    public RTSCommonEvent(RTSEventType eventType, RTSData data) {
        this.eventType = eventType;
        this.data = data;
    }
}
