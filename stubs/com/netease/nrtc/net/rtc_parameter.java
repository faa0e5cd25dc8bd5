/*
 * Stand-in for the native network library's call parameters, agreed between the two sides of a
 * call.
 */
package com.netease.nrtc.net;

public final class rtc_parameter {
    public int audio_parameter;
    public int video_parameter;
    public int video_resolution;
    public int my_protocal_version;
    public int other_protocal_version;
    public int other_screen_resolution;
    public int other_net_type;

    @Override
    public String toString() {
        return "rtc_parameter{audio:" + audio_parameter + ", video:" + video_parameter + ", resolution:" + video_resolution
                + ", version:" + my_protocal_version + "/" + other_protocal_version + ", other screen:"
                + other_screen_resolution + ", other net:" + other_net_type + "}";
    }
}
