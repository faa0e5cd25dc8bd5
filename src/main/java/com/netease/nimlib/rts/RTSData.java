/*
 * One real-time session as the SDK hands it on: in the incoming-session broadcast, in the answer
 * to a push notify, and in the session events.
 */
package com.netease.nimlib.rts;

import com.netease.nimlib.rts.notify.TunnelInfo;
import com.netease.nimlib.sdk.rts.constant.RTSTunType;
import com.netease.nimlib.sdk.rts.model.RTSNotifyOption;

import java.util.List;
import java.util.Map;

public class RTSData implements com.netease.nimlib.sdk.rts.model.RTSData {
    public long sessionId;
    public long callerId;
    public long channelId;
    public String account;
    public boolean p2p;
    public List<String> accounts;
    public Map<String, Long> extras;
    public String extra;
    public List<RTSTunType> tunTypes;
    public String tunnelName;
    public RTSNotifyOption notifyOption;
    public List<TunnelInfo> tunnelInfos;

    public RTSData() {
    }

    public RTSData(long sessionId, String account) {
        this.sessionId = sessionId;
        this.account = account;
    }

    public RTSData(long channelId, String account, long sessionId) {
        this(sessionId, account);
        this.channelId = channelId;
    }

    public void setTunnelInfos(List<TunnelInfo> tunnelInfos) {
        this.tunnelInfos = tunnelInfos;
    }
}
