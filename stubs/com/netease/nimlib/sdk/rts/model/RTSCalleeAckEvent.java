/*
 * Stand-in for the IM SDK's public API type RTSCalleeAckEvent (not in the repository): the callee accepted or rejected.
 */
package com.netease.nimlib.sdk.rts.model;

import com.netease.nimlib.sdk.rts.constant.RTSEventType;

public class RTSCalleeAckEvent extends RTSCommonEvent {
    public RTSCalleeAckEvent(RTSEventType eventType, RTSData data) {
        super(eventType, data);
    }
}
