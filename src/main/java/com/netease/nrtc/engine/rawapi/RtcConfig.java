package com.netease.nrtc.engine.rawapi;

import java.util.List;

/**
 * What {@link IRtcEngine#joinChannel} needs: who joins which channel through which servers.
 */
public class RtcConfig {
    /** 1 audio, 2 video */
    public int rtc_type;
    public long user_id;
    public long channel;
    /** Server groups, each a List of addresses as host:port. */
    public List turn;
    public List<String> proxy;
    public int user_type;
    public int peer_user_type;
    public String encrypt_token;
    public int encrypt_type;
    public NetOptional net_optional_param;
    public AudioOptional audio_optional_param;
    public VideoOptional video_optional_param;

    public static class Rtt {
        public int min;
        public int max;
    }

    public static class Switch {
        public boolean enable;
    }

    public static class Threshold {
        public int bandwidth_threshold;
        public int packet_loss_threshold;
    }

    /** operation 0 replaces the default rate with value, any other scales it by value percent. */
    public static class Bitrate {
        public int value;
        public int operation;
    }

    public static class Weight {
        public int up;
        public int down;
    }

    public static class NetOptional {
        public Rtt rtt_2g;
        public Rtt rtt_3g;
        public Rtt rtt_4g;
        public Rtt rtt_wifi;
        public Switch p2p;
        public Switch dTunnel;
        public Threshold threshold;
    }

    public static class AudioOptional {
        public Bitrate bitrate_2g;
        public Bitrate bitrate_3g;
        public Bitrate bitrate_4g;
        public Bitrate bitrate_wifi;
        public Weight weight;
    }

    public static class VideoOptional {
        public Bitrate bitrateCellular;
        public Bitrate bitrateWifi;
        public Bitrate bitrateEthernet;
    }
}
