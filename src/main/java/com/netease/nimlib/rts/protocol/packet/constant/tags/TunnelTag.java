/*
 * The keys of a tunnel's property block.
 */
package com.netease.nimlib.rts.protocol.packet.constant.tags;

public enum TunnelTag {
    channelId(1), type(2), tunnelServer(3), proxyServer(4), stunServer(5), dispatchServer(6);

    public final int value;

    TunnelTag(int value) {
        this.value = value;
    }
}
