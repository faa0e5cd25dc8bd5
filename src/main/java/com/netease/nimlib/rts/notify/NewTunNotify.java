/*
 * Decodes the service 11 command 3 incoming-session notice and turns its tagged push settings into
 * an RTSNotifyOption. unpackBody fills the public fields only on a successful reply.
 * RtsResponseHandler reads the fields and then calls parseNotifyOption, which must run after
 * unpackBody to see the push property.
 */
package com.netease.nimlib.rts.notify;

import android.util.Log;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseId;
import com.netease.nimlib.net.protocol.marshal.Property;
import com.netease.nimlib.net.protocol.marshal.StringLongMap;
import com.netease.nimlib.net.protocol.pack.PackHelper;
import com.netease.nimlib.net.protocol.pack.Unpack;
import com.netease.nimlib.sdk.rts.constant.RTSTunType;
import com.netease.nimlib.sdk.rts.model.RTSNotifyOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@ResponseId(serviceId = 11, commandIds = {"3"})
public class NewTunNotify extends Response {
    public long sessionId;
    public List<RTSTunType> tunTypes;
    public long channelId;
    public String tunnelName;
    public List<TunnelInfo> tunnelInfos;
    public Map<String, Long> extras;
    public boolean p2p;
    public long expireTime;
    public String callerAccount;
    public String payload;
    private Property notifyData;

    @Override
    public final Unpack unpackBody(Unpack unpack) {
        // A failed reply is not decoded, so every field stays at its default: null lists and
        // strings, zero ids, false p2p and a null notifyData.
        if (this.isSuccess()) {
            this.sessionId = unpack.popLong();
            this.tunnelName = unpack.popString("utf-8");
            this.channelId = unpack.popLong();
            int tunnelCount = unpack.popInt();
            this.tunnelInfos = new ArrayList<>(tunnelCount);
            // tunTypes is kept parallel to tunnelInfos: index i in both lists comes from the same
            // tunnel property.
            this.tunTypes = new ArrayList<>(tunnelCount);

            for(int i = 0; i < tunnelCount; ++i) {
                Property tunnelProperty = PackHelper.unpackProperty(unpack);
                TunnelInfo tunnelInfo = new TunnelInfo(tunnelProperty);
                this.tunnelInfos.add(tunnelInfo);
                this.tunTypes.add(tunnelInfo.tunType);
            }

            StringLongMap extraMap = new StringLongMap();
            unpack.popMarshallable(extraMap);
            this.extras = extraMap.values;
            this.p2p = unpack.popBoolean();
            this.callerAccount = unpack.popString("utf-8");
            this.expireTime = unpack.popLong();
            this.payload = unpack.popString("utf-8");
            this.notifyData = new Property();
            // The trailing push-settings property is stored unparsed; parseNotifyOption reads its
            // tags later.
            unpack.popMarshallable(this.notifyData);
            String message = "isP2P =" + this.p2p;
            Log.i("RTSNotifyNewTun", message);
        }

        return null;
    }

    // Builds an RTSNotifyOption from the stored property, reading tags 1 to 7 with the same
    // meanings PushNotifyRequest writes them under. Missing tags, or a null property after a
    // failed reply, leave the option's defaults in place.
    public final RTSNotifyOption parseNotifyOption() {
        RTSNotifyOption option = new RTSNotifyOption();

        // A throw on one tag skips every later tag: if tag 2 holds "yes", tag 1 is kept but tags 3
        // to 7 keep their defaults.
        try {
            if(this.notifyData != null) {
                if(this.notifyData.has(1)) {
                    // Flags travel as strings: only a value that parses to exactly 1 sets true, so
                    // "0" or "2" give false, and non-numeric text throws into the catch below.
                    option.apnsInuse = Integer.parseInt(this.notifyData.getString(1)) == 1;
                }

                if(this.notifyData.has(2)) {
                    option.apnsBadge = Integer.parseInt(this.notifyData.getString(2)) == 1;
                }

                if(this.notifyData.has(3)) {
                    option.apnsWithPrefix = Integer.parseInt(this.notifyData.getString(3)) == 1;
                }

                if(this.notifyData.has(5)) {
                    option.extendMessage = this.notifyData.getString(5);
                }

                if(this.notifyData.has(4)) {
                    option.apnsContent = this.notifyData.getString(4);
                }

                if(this.notifyData.has(6)) {
                    option.apnsPayload = this.notifyData.getString(6);
                }

                if(this.notifyData.has(7)) {
                    option.apnsSound = this.notifyData.getString(7);
                }
            }
        } catch (Exception e) {
            // malformed values leave the remaining options at their defaults
        }

        return option;
    }
}
