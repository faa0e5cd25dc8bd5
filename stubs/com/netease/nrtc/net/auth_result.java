/*
 * Stand-in for the native network library's join result: the code, and the names of the server
 * recordings when the channel is recorded.
 */
package com.netease.nrtc.net;

public final class auth_result {
    public int code;
    public String videoFileName;
    public String audioFileName;

    @Override
    public String toString() {
        return "auth_result{code:" + code + ", video:" + videoFileName + ", audio:" + audioFileName + "}";
    }
}
