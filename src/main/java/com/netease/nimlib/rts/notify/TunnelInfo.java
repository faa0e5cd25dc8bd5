/*
 * Builds one tunnel's server addresses from a tagged Property received in CallNotify or
 * NewTunNotify. Semicolon-separated tags become string lists, and the dispatch tag is a JSON
 * object whose turnaddrs array becomes a list of address groups. A list whose tag is absent stays
 * null.
 */
package com.netease.nimlib.rts.notify;

import com.netease.nimlib.net.protocol.marshal.Property;
import com.netease.nimlib.rts.protocol.packet.constant.tags.TunnelTag;
import com.netease.nimlib.sdk.rts.constant.RTSTunType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TunnelInfo implements Serializable {
    private long channelId;
    public RTSTunType tunType;
    public List<String> tunnelServers;
    public List<String> proxyServers;
    private List<String> stunServers;
    public List<List<String>> turnServers;

    public TunnelInfo(Property info) {
        // A null property leaves every field at its default, including a null tunType.
        if (info != null) {
            this.channelId = info.getLong(TunnelTag.channelId.value);
            this.tunType = RTSTunType.typeOfValue((byte) info.getInteger(TunnelTag.type.value));
            String tunnelServer = info.getString(TunnelTag.tunnelServer.value);
            if (tunnelServer != null) {
                // String.split drops trailing empty pieces, so "a;b;" gives [a, b], while "a;;b"
                // keeps the empty middle entry as [a, , b].
                String[] tunnelServerArray = tunnelServer.split(";");
                if (tunnelServerArray != null && tunnelServerArray.length > 0) {
                    this.tunnelServers = new ArrayList<String>();
                    Collections.addAll(this.tunnelServers, tunnelServerArray);
                }
            }

            String proxyServer = info.getString(TunnelTag.proxyServer.value);
            if (proxyServer != null) {
                String[] proxyServerArray = proxyServer.split(";");
                if (proxyServerArray != null && proxyServerArray.length > 0) {
                    this.proxyServers = new ArrayList<String>();
                    Collections.addAll(this.proxyServers, proxyServerArray);
                }
            }

            String stunServer = info.getString(TunnelTag.stunServer.value);
            if (stunServer != null) {
                String[] stunServerArray = stunServer.split(";");
                if (stunServerArray != null && stunServerArray.length > 0) {
                    this.stunServers = new ArrayList<String>();
                    Collections.addAll(this.stunServers, stunServerArray);
                }
            }

            String dispatchServer = info.getString(TunnelTag.dispatchServer.value);
            if (dispatchServer != null) {
                List<List<String>> tmpTurnServers = new ArrayList<List<String>>();

                try {
                    // The expected shape is {"turnaddrs": [["x", "y"], []]}; each inner array is
                    // one group, so this example yields [[x, y]].
                    JSONArray turnaddrs = (new JSONObject(dispatchServer)).getJSONArray("turnaddrs");

                    for (int i = 0; i < turnaddrs.length(); ++i) {
                        List<String> adds = new ArrayList<String>();
                        JSONArray addJA = turnaddrs.getJSONArray(i);

                        for (int j = 0; j < addJA.length(); ++j) {
                            adds.add(addJA.getString(j));
                        }

                        // Empty groups are dropped, so no zero-length address list is stored.
                        if (adds.size() > 0) {
                            tmpTurnServers.add(adds);
                        }
                    }
                } catch (JSONException e) {
                    // Groups parsed before a malformed entry are kept, because tmpTurnServers is
                    // filled as parsing goes; a missing turnaddrs key yields no groups.
                    e.printStackTrace();
                }

                // turnServers stays null rather than empty when no group was read.
                if (tmpTurnServers.size() > 0) {
                    this.turnServers = tmpTurnServers;
                }
            }
        }

    }
}
