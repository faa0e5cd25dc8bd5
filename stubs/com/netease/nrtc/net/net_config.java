/*
 * Stand-in for the join settings structure of the native network library (libnrtc_network): the
 * fields the engine fills in before joining.
 */
package com.netease.nrtc.net;

public final class net_config {
    public int checkproxy;
    public int client_type;
    public int peer_client_type;
    public String proxyip;
    /** server groups separated by '#', addresses (host:port) in a group by ',' */
    public String turnip;
    public String id;
    public String channel;
    public int checkp2p;
    public boolean double_tunnel;
    public int checkpull;
    public String log_path;
    public String client_name;
    public int log_level;
    public int video_parameter;
    public int video_resolution;
    /** the audio codec indexes this side takes, in order of preference, as decimal digits */
    public int audio_parameter;
    public int voip_mode;
    public String encrypt_token;
    public int encrypt_type;
    public int net_type;
    public int bandwidth_threshold;
    public int packetloss_threshold;
    public int codec_rate_max_threshold;
    public int codec_rate_min_threshold;
    public int rate_down_weight;
    public int rate_up_weight;
    public int rtt_max_threshold;
    public int rtt_min_threshold;
    public int isp_type;
    public int os_type;
    public int screen_resolution;
    public boolean support_audio_record;
    public boolean support_video_record;
    public boolean multi_user;
}
