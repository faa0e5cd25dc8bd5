/*
 * Holds the end-of-call numbers: one traffic pair, one voice TX record, and one voice RX record
 * per Long key in voEStatRXMap. toString flattens all of them into one line. The fields are public
 * and mutable, so whoever fills them writes straight into these objects.
 */
package com.netease.nrtc.engine.rawapi;

import java.util.HashMap;
import java.util.Map;

/**
 * Statistics of the last call, filled when the channel is left.
 */
public final class RtcStatistic {
    public final Map<Long, VoEStatRX> voEStatRXMap = new HashMap<Long, VoEStatRX>();
    public final TrafficStat trafficStat = new TrafficStat();
    public final VoEStatTX voEStatTX = new VoEStatTX();

    public static final class VoEStatRX {
        public int gap;
        public int out;
        public int freeze;
    }

    public static final class VoEStatTX {
        public int record;
        public int receive;
    }

    public static final class TrafficStat {
        public long RX;
        public long TX;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("RtcStatistic{traffic RX:").append(trafficStat.RX)
                .append(" TX:").append(trafficStat.TX).append(", voice TX record:").append(voEStatTX.record)
                .append(" receive:").append(voEStatTX.receive);
        // HashMap iteration order is unspecified, so the per-key RX parts can come out in any
        // order; an empty map leaves only the traffic and TX parts before the closing brace.
        for (Map.Entry<Long, VoEStatRX> entry : voEStatRXMap.entrySet()) {
            builder.append(", RX ").append(entry.getKey()).append(" gap:").append(entry.getValue().gap)
                    .append(" out:").append(entry.getValue().out).append(" freeze:").append(entry.getValue().freeze);
        }
        return builder.append("}").toString();
    }
}
