/*
 * A session event with the id it is keyed by.
 */
package com.netease.nimlib.rts;

import com.netease.nimlib.sdk.rts.model.RTSCommonEvent;

public class RTSEventData {
    public final long sessionId;
    public final RTSCommonEvent event;

    public RTSEventData(long sessionId, RTSCommonEvent event) {
        this.sessionId = sessionId;
        this.event = event;
    }
}
