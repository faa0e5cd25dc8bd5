/*
 * Stand-in for the native voice engine (libnrtc_engine) and its Java wrapper: no microphone or
 * speaker here. While sending, the sender thread takes a packet of silence from the "microphone"
 * every packet duration and hands it to the engine's transport, unless muted. Received packets are
 * counted per remote channel and count as played out while that channel plays; the statistics
 * come from those counts.
 */
package com.netease.nrtc.voice;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;

import com.netease.nrtc.engine.EngineConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class VoiceEngine {
    public final NativeEngine nativeEngine = new NativeEngine();
    public final AudioParams audioParams = new AudioParams();
    public Sender sender;
    private final VoiceEventListener listener;

    public VoiceEngine(Context context, EngineConfig engine, VoiceEventListener listener) {
        this.listener = listener;
    }

    public static final class AudioParams {
        public final int source = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        public final int mode = AudioManager.MODE_IN_COMMUNICATION;
        public final int flags = 0;
    }

    static final class Channel {
        volatile boolean receiving = true;
        volatile boolean playing;
        long lastPacket;
        int gap;
        int out;
        int freeze;
    }

    public void prepareRemoteChannel(long uid) {
        if (!nativeEngine.channels.containsKey(uid)) {
            nativeEngine.channels.put(uid, new Channel());
        }
    }

    public void startRemotePlayout(long uid) {
        Channel channel = nativeEngine.channels.get(uid);
        if (channel != null) {
            channel.playing = true;
        }
    }

    public void stopRemotePlayout(long uid) {
        Channel channel = nativeEngine.channels.get(uid);
        if (channel != null) {
            channel.playing = false;
        }
    }

    public void stopRemoteReceive(long uid) {
        Channel channel = nativeEngine.channels.get(uid);
        if (channel != null) {
            channel.receiving = false;
        }
    }

    public void deleteRemoteChannel(long uid) {
        nativeEngine.channels.remove(uid);
    }

    public void setMute(boolean mute) {
        nativeEngine.mute = mute;
    }

    public final class Sender {
        public final Runner runner = new Runner();

        public void prepare() {
            nativeEngine.recorded = 0;
        }
    }

    public final class Runner implements Runnable {
        private volatile Thread thread;

        public boolean isRunning() {
            return thread != null;
        }

        public synchronized void start() {
            if (thread == null) {
                thread = new Thread(this, "voe_sender");
                thread.start();
            }
        }

        public synchronized void stop() {
            Thread running = thread;
            thread = null;
            if (running != null) {
                running.interrupt();
                try {
                    running.join(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public void run() {
            while (thread == Thread.currentThread()) {
                NativeEngine voe = nativeEngine;
                try {
                    Thread.sleep(voe.packetDuration);
                } catch (InterruptedException e) {
                    return;
                }
                if (voe.sending) {
                    voe.recorded++;
                    if (!voe.mute) {
                        // The packet is all zero bytes, with no encoded audio, and its size comes
                        // from the bitrate and duration: 32000 bps for 20 ms gives 32000 * 20 /
                        // 8000 = 80 bytes, and Math.max turns a bitrate of 0 into one byte.
                        byte[] packet = new byte[Math.max(1, voe.bitrate * voe.packetDuration / 8000)];
                        listener.sendAudioPacket(packet, packet.length, voe.payloadType);
                    }
                }
            }
        }
    }

    public static final class NativeEngine {
        final Map<Long, Channel> channels = new ConcurrentHashMap<Long, Channel>();
        volatile boolean mute;
        volatile boolean sending;
        volatile int recorded;
        private int played;
        volatile int payloadType = -1;
        volatile int sampleRate;
        volatile int packetDuration = 20;
        volatile int bitrate;
        private volatile boolean playout;
        private int refs;

        public synchronized boolean acquireRef(boolean create) {
            if (refs == 0 && !create) {
                return false;
            }
            refs++;
            return true;
        }

        public synchronized void releaseRef() {
            if (refs > 0 && --refs == 0) {
                sending = false;
                playout = false;
                channels.clear();
            }
        }

        /**
         * Each argument is ignored and 0 comes back, so here no echo cancelling, noise suppression
         * or gain control is set up from these flags.
         */
        public int init(boolean aec, boolean ns, boolean agc, int source, int mode, int flags) {
            return 0;
        }

        public int setSendCodec(int payloadType, int sampleRate, int channels, int packetDuration, int bitrate) {
            this.payloadType = payloadType;
            this.sampleRate = sampleRate;
            this.packetDuration = packetDuration;
            this.bitrate = bitrate;
            return 0;
        }

        public void setEngineManualMode(int payloadType, int sampleRate) {
            this.payloadType = payloadType;
            this.sampleRate = sampleRate;
        }

        public void setSendCodecRate(long bitrate) {
            this.bitrate = (int) bitrate;
        }

        // one step of 10 ms, between 10 and 60 ms; returns the new packet duration
        public int adjustPacketSize(boolean decrease) {
            packetDuration = Math.max(10, Math.min(60, packetDuration + (decrease ? -10 : 10)));
            return packetDuration;
        }

        // no echo to cancel
        public void setAecmMode(int mode) {
        }

        public int startSend() {
            sending = payloadType >= 0;
            return sending ? 0 : -1;
        }

        public int stopSend() {
            sending = false;
            return 0;
        }

        public boolean isMute() {
            return mute;
        }

        public int startPlayout() {
            playout = true;
            return 0;
        }

        public int startPlayoutOnChannel(long uid) {
            playout = true;
            return channels.containsKey(uid) ? 0 : -1;
        }

        public int stopPlayout() {
            playout = false;
            return 0;
        }

        public boolean playing(long uid) {
            Channel channel = channels.get(uid);
            return playout && channel != null && channel.playing;
        }

        /**
         * The payload bytes are ignored: only arrival times and counts are kept, and nothing is
         * decoded or played.
         */
        public synchronized void receivePacket(long uid, byte[] data, int offset, int length, long timestamp) {
            Channel channel = channels.get(uid);
            if (channel == null || !channel.receiving) {
                return;
            }
            if (channel.lastPacket != 0) {
                int interval = (int) (timestamp - channel.lastPacket);
                channel.gap = Math.max(channel.gap, interval);
                if (interval > 200) {
                    channel.freeze++;
                }
            }
            channel.lastPacket = timestamp;
            if (playing(uid)) {
                channel.out++;
                played++;
            }
        }

        /** {longest gap between packets in ms, packets played out, gaps over 200 ms} */
        public boolean getReceiveChannelStatistics(long uid, int[] stats) {
            Channel channel = channels.get(uid);
            if (channel == null) {
                return false;
            }
            stats[0] = channel.gap;
            stats[1] = channel.out;
            stats[2] = channel.freeze;
            return true;
        }

        /** {packets recorded, packets received and played out} */
        public synchronized boolean getSendChannelStatistics(int[] stats) {
            stats[0] = recorded;
            stats[1] = played;
            return true;
        }
    }
}
