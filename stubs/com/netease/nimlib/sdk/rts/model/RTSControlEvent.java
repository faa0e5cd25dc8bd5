/*
 * Stand-in for the IM SDK's public API type RTSControlEvent (not in the repository): a control command from the peer.
 */
package com.netease.nimlib.sdk.rts.model;

import com.netease.nimlib.sdk.rts.constant.RTSEventType;

public class RTSControlEvent extends RTSCommonEvent {
    public final byte controlType;
    public final String extra;

    public RTSControlEvent(RTSEventType eventType, RTSData data, byte controlType, String extra) {
        super(eventType, data);
        this.controlType = controlType;
        this.extra = extra;
    }
}
