/*
 * Stand-in for the native network library's description of a user who joins the channel.
 */
package com.netease.nrtc.net;

public final class user_info {
    public int net_version;

    @Override
    public String toString() {
        return "user_info{net_version:" + net_version + "}";
    }
}
