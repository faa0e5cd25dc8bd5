/*
 * Stand-in for the native network library (libnrtc_network) and the relay servers behind it. The
 * channels live in this process: engines that join the same channel see each other join and
 * leave, and the audio, video and notify packets one sends reach the others. A one-to-one call is
 * set up when the second user joins: each side gets the agreed parameters (the first audio codec
 * of its own list that the other also takes, the other's decode resolution, screen and network).
 * Events come on one "nrtc_net" thread, as the library's own thread would bring them; the join
 * result takes a server round trip (ROUND_TRIP_MS).
 */
package com.netease.nrtc.net;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class NetEngine {

    public interface Listener {
        void onConnectedServer(auth_result result);

        void onCallEstablished(rtc_parameter parameter);

        void onUserJoin(long uid, user_info info);

        void onUserLeave(long uid, int reason);

        void onSelfLeave();

        void onDisconnectServer();

        void onP2PState(int state);

        void onNotify(byte[] data, long uid);

        void onVideoPacket(byte[] data, long uid, int type, int length);

        void onVoicePacket(byte[] data, long uid, int timestamp, int length);

        void onNetworkChange(long uid, int quality);

        void onPeerDisconnected();

        void onPeerNetTypeChange(int netType);

        void onProtocolIncompatible(int code);
    }

    private static final Map<String, List<NetEngine>> channels = new HashMap<String, List<NetEngine>>();
    private static final long ROUND_TRIP_MS = 20;
    private static Handler events;

    /** 1 while in a channel */
    public final AtomicInteger connectState = new AtomicInteger(0);
    private final Listener listener;
    private net_config config;
    private long uid;
    private long received;
    private long sent;

    public NetEngine(Listener listener) {
        this.listener = listener;
    }

    public boolean init() {
        Netlib.session = this;
        return true;
    }

    private static void post(Runnable event, long delayMs) {
        if (events == null) {
            HandlerThread thread = new HandlerThread("nrtc_net");
            thread.start();
            events = new Handler(thread.getLooper());
        }
        events.postDelayed(event, delayMs);
    }

    public boolean join(net_config config) {
        synchronized (channels) {
            if (this.config != null || config.turnip == null || config.turnip.isEmpty()) {
                return false;
            }
            this.config = config;
            this.uid = Long.parseLong(config.id);
            this.received = 0;
            this.sent = 0;
            List<NetEngine> members = channels.get(config.channel);
            if (members == null) {
                members = new ArrayList<NetEngine>();
                channels.put(config.channel, members);
            }
            final List<NetEngine> others = new ArrayList<NetEngine>(members);
            members.add(this);
            connectState.set(1);
            final net_config joined = config;
            post(new Runnable() {
                @Override
                public void run() {
                    auth_result result = new auth_result();
                    result.code = 200;
                    if (joined.support_video_record) {
                        result.videoFileName = joined.channel + "-" + uid + ".mp4";
                    }
                    if (joined.support_audio_record) {
                        result.audioFileName = joined.channel + "-" + uid + ".aac";
                    }
                    listener.onConnectedServer(result);
                    for (NetEngine other : others) {
                        if (!joined.multi_user && others.size() == 1) {
                            listener.onCallEstablished(agree(joined, other.config));
                            other.listener.onCallEstablished(agree(other.config, joined));
                        }
                        listener.onUserJoin(other.uid, info());
                        other.listener.onUserJoin(uid, info());
                    }
                }
            }, ROUND_TRIP_MS);
            return true;
        }
    }

    private static user_info info() {
        user_info info = new user_info();
        info.net_version = Netlib.version();
        return info;
    }

    // The parameters one side gets for a call with the other.
    private static rtc_parameter agree(net_config mine, net_config other) {
        rtc_parameter parameter = new rtc_parameter();
        String theirs = String.valueOf(other.audio_parameter);
        for (char codec : String.valueOf(mine.audio_parameter).toCharArray()) {
            if (theirs.indexOf(codec) >= 0) {
                parameter.audio_parameter = codec - '0';
                break;
            }
        }
        parameter.video_parameter = Math.min(mine.video_parameter, other.video_parameter);
        parameter.video_resolution = other.video_resolution;
        parameter.my_protocal_version = Netlib.version();
        parameter.other_protocal_version = Netlib.version();
        parameter.other_screen_resolution = other.screen_resolution;
        parameter.other_net_type = other.net_type;
        return parameter;
    }

    public void leave() {
        synchronized (channels) {
            if (config == null) {
                return;
            }
            List<NetEngine> members = channels.get(config.channel);
            members.remove(this);
            if (members.isEmpty()) {
                channels.remove(config.channel);
            }
            final List<NetEngine> others = new ArrayList<NetEngine>(members);
            config = null;
            connectState.set(0);
            post(new Runnable() {
                @Override
                public void run() {
                    for (NetEngine other : others) {
                        other.listener.onUserLeave(uid, 0);
                    }
                    listener.onSelfLeave();
                }
            }, 0);
        }
    }

    public void reconnect() {
        if (config != null) {
            connectState.set(1);
        }
    }

    public boolean isIdle() {
        return config == null;
    }

    /** Bytes received and sent in the call: {RX, TX}. */
    public long[] getTrafficStats(int minFreeze, int gap, int out) {
        synchronized (channels) {
            return new long[]{received, sent};
        }
    }

    public void setRtcType(int type) {
        synchronized (channels) {
            if (config != null) {
                config.voip_mode = type;
            }
        }
    }

    public int sendNotify(byte[] data, int length, long to) {
        return relay(0, data, length, to);
    }

    public int sendAudio(byte[] data, int length, int type) {
        return relay(1, data, length, type);
    }

    public int sendVideo(byte[] data, int length, int type) {
        return relay(2, data, length, type);
    }

    // kind 0 goes to the user arg (0 for all), 1 and 2 go to all others with arg as packet type.
    private int relay(final int kind, byte[] data, final int length, final long arg) {
        final byte[] packet = new byte[length];
        System.arraycopy(data, 0, packet, 0, length);
        final int timestamp = (int) SystemClock.elapsedRealtime();
        synchronized (channels) {
            if (config == null) {
                return -1;
            }
            for (final NetEngine other : channels.get(config.channel)) {
                if (other == this || kind == 0 && arg != 0 && other.uid != arg) {
                    continue;
                }
                sent += length;
                other.received += length;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (kind == 0) {
                            other.listener.onNotify(packet, uid);
                        } else if (kind == 1) {
                            other.listener.onVoicePacket(packet, uid, timestamp, length);
                        } else {
                            other.listener.onVideoPacket(packet, uid, (int) arg, length);
                        }
                    }
                }, 0);
            }
        }
        return 0;
    }
}
