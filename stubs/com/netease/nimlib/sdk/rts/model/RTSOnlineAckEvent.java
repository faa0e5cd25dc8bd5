/*
 * Stand-in for the IM SDK's public API type RTSOnlineAckEvent (not in the repository): another client of this account answered.
 */
package com.netease.nimlib.sdk.rts.model;

import com.netease.nimlib.sdk.rts.constant.RTSEventType;

public class RTSOnlineAckEvent extends RTSCommonEvent {
    public final byte clientType;

    public RTSOnlineAckEvent(RTSEventType eventType, RTSData data, byte clientType) {
        super(eventType, data);
        this.clientType = clientType;
    }
}
