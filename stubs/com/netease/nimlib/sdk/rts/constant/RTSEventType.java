/*
 * Stand-in for the IM SDK's public API type RTSEventType (not in the repository): what a session event tells.
 */
package com.netease.nimlib.sdk.rts.constant;

public enum RTSEventType {
    CALLEE_ACK_AGREE, CALLEE_ACK_REJECT, CALLEE_ONLINE_CLIENT_ACK_AGREE, CALLEE_ONLINE_CLIENT_ACK_REJECT,
    PEER_HANG_UP, CONTROL_NOTIFICATION
}
