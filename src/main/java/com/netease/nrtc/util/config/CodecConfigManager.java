/*
 * One shared instance keeps the per-call inputs: join options, local and peer network values,
 * audio codec index, video size, video cap and codec type. It derives bit rate ranges and
 * thresholds from them on demand, each getter under the object lock. Setters notify the bitrate
 * listeners after leaving the lock, and video changes also reach the codec listeners. reset drops
 * the options, peer network, audio codec, cap and all listeners, but keeps the local network,
 * video size and codec type.
 */
package com.netease.nrtc.util.config;

import android.content.Context;

import com.netease.nrtc.engine.EngineUtils;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.util.codec.CodecConfig;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Works out the audio and video bit rates and the network thresholds of a call from the local and
 * the peer's network, the audio codec, the video size and the optional join parameters, and tells
 * its listeners when the rates change. Networks are rated as EngineUtils.getPriorityScore does:
 * 20 Wi-Fi, 30 4G, 40 3G, 50 2G, 0 unknown.
 */
public final class CodecConfigManager {

    public interface Listener {
        void onBitrateChange(boolean all, boolean videoChanged, boolean audioChanged);
    }

    public interface CodecListener {
        void onConfigChange(boolean softwareEnabled, boolean forceChange, boolean clientCodecEnabled);
    }

    private static final CodecConfigManager instance = new CodecConfigManager();

    private final Set<Listener> listeners = new CopyOnWriteArraySet<Listener>();
    private final Set<CodecListener> codecListeners = new CopyOnWriteArraySet<CodecListener>();
    private RtcConfig.NetOptional net;
    private RtcConfig.AudioOptional audio;
    private RtcConfig.VideoOptional video;
    private int localNet;
    private int rawScore;
    private int peerNet;
    private int audioCodec = 4;
    private int width = 320;
    private int height = 240;
    private int videoMaxBitrate;
    private int codecType = 1;

    public static CodecConfigManager getInstance() {
        return instance;
    }

    public synchronized void init(Context context, RtcConfig.NetOptional net, RtcConfig.AudioOptional audio,
                                  RtcConfig.VideoOptional video) {
        this.net = net;
        this.audio = audio;
        this.video = video;
        this.rawScore = EngineUtils.getDeviceLevel(context.getApplicationContext());
        // A raw score of 10 is kept as 20 and any score above 50 becomes 0; all other scores are
        // kept as they are.
        this.localNet = rawScore == 10 ? 20 : rawScore > 50 ? 0 : rawScore;
    }

    public synchronized void reset() {
        net = null;
        audio = null;
        video = null;
        peerNet = 0;
        audioCodec = 4;
        videoMaxBitrate = 0;
        listeners.clear();
        codecListeners.clear();
    }

    public void registerListener(Listener listener, boolean register) {
        if (register) {
            listeners.add(listener);
            // A new listener is called at once with every flag true, so it can read the current
            // configuration without waiting for a change.
            listener.onBitrateChange(true, true, true);
        } else {
            listeners.remove(listener);
        }
    }

    public void setEnabled(CodecListener listener, boolean enabled) {
        if (enabled) {
            codecListeners.add(listener);
        } else {
            codecListeners.remove(listener);
        }
    }

    private void notifyChange(boolean videoChanged, boolean audioChanged) {
        for (Listener listener : listeners) {
            listener.onBitrateChange(false, videoChanged, audioChanged);
        }
        if (videoChanged) {
            for (CodecListener listener : codecListeners) {
                // Codec listeners hear only about video changes, and always with all three flags
                // true.
                listener.onConfigChange(true, true, true);
            }
        }
    }

    /** The worse of the two networks; it picks the audio codec profile. */
    public synchronized int getCodecProfile() {
        return Math.max(localNet, peerNet);
    }

    /** The local network in the network library's codes: 1 3G, 2 Wi-Fi, 11 2G, 12 4G. */
    public synchronized int getNetType() {
        return localNet == 20 ? 2 : localNet == 30 ? 12 : localNet == 40 ? 1 : localNet == 50 ? 11 : 0;
    }

    public void setPeerNetType(int type) {
        synchronized (this) {
            if (peerNet == type) {
                return;
            }
            peerNet = type;
        }
        // An unchanged value returns early and notifies no one. Notifying outside the synchronized
        // block lets listeners run without holding the manager's lock.
        notifyChange(true, true);
    }

    public void setAudioCodecIndex(int index) {
        synchronized (this) {
            if (audioCodec == index) {
                return;
            }
            audioCodec = index;
        }
        notifyChange(false, true);
    }

    public void setVideoMaxBitrate(int bitrate) {
        synchronized (this) {
            videoMaxBitrate = bitrate;
        }
        // Unlike the peer network and audio codec setters, this setter notifies even when the
        // value is unchanged.
        notifyChange(true, false);
    }

    public void setVideoSize(int width, int height) {
        synchronized (this) {
            this.width = width;
            this.height = height;
        }
        notifyChange(true, false);
    }

    public synchronized void setCodecType(int type) {
        codecType = type;
    }

    public synchronized CodecConfig getConfig() {
        return new CodecConfig(getVideoBitrateConfig());
    }

    public synchronized BitrateConfig getAudioBitrateConfig() {
        int max;
        int min;
        switch (audioCodec) {
            case 2:
                return new BitrateConfig(64000, 64000, 64000);
            case 5:
                return new BitrateConfig(15200, 13300, 15200);
            case 6:
                max = 32000;
                min = 10000;
                break;
            default:
                // The default branch covers every index except 2, 5 and 6: a profile of 40 or more
                // gives 24000, any lower profile gives 40000.
                max = getCodecProfile() >= 40 ? 24000 : 40000;
                min = 6000;
                break;
        }
        if (audio != null) {
            // A profile of 0 or 20 uses the Wi-Fi option. Example: profile 40 with bitrate_3g at
            // operation 1 and value 50 gives 24000 * 50 / 100 = 12000, so the range is 12000 down
            // to 6000, starting at 9000.
            max = apply(max, getCodecProfile() == 50 ? audio.bitrate_2g : getCodecProfile() == 40 ? audio.bitrate_3g
                    : getCodecProfile() == 30 ? audio.bitrate_4g : audio.bitrate_wifi);
        }
        // Keeps max from falling below min when an option lowers it too far.
        max = Math.max(max, min);
        return new BitrateConfig(max, min, (max + min) / 2);
    }

    public synchronized BitrateConfig getVideoBitrateConfig() {
        // about 3 bits a pixel a second at 15 fps
        int max = width * height * 3;
        if (video != null) {
            // A raw score of 10 picks the Ethernet option before the Wi-Fi test; any local value
            // other than 20 uses the cellular option.
            max = apply(max, rawScore == 10 ? video.bitrateEthernet : localNet == 20 ? video.bitrateWifi : video.bitrateCellular);
        }
        if (videoMaxBitrate > 0) {
            // A cap of 0 or less means no cap. Example: 640x480 gives 921600, a cap of 500000
            // lowers it to 500000, and the range becomes min 100000 (166666 for codec type 4) with
            // init 250000.
            max = Math.min(max, videoMaxBitrate);
        }
        // hardware encoders (type 4) do not go as low as the software one
        return new BitrateConfig(max, codecType == 4 ? max / 3 : max / 5, max / 2);
    }

    private static int apply(int rate, RtcConfig.Bitrate param) {
        // A missing option or a value of 0 or less leaves the rate unchanged. Operation 0 replaces
        // the rate; any other operation scales it by value percent.
        if (param == null || param.value <= 0) {
            return rate;
        }
        return param.operation == 0 ? param.value : rate * param.value / 100;
    }

    public synchronized int getVideoQuality() {
        return EngineUtils.getResolutionLevel(width, height);
    }

    public synchronized int getBandwidthThreshold() {
        return net != null && net.threshold != null ? net.threshold.bandwidth_threshold : 0;
    }

    public synchronized int getPacketLossThreshold() {
        return net != null && net.threshold != null ? net.threshold.packet_loss_threshold : 0;
    }

    public synchronized int getRateUpWeight() {
        return audio != null && audio.weight != null ? audio.weight.up : 10;
    }

    public synchronized int getRateDownWeight() {
        return audio != null && audio.weight != null ? audio.weight.down : 20;
    }

    public synchronized int getRttMaxThreshold() {
        RtcConfig.Rtt rtt = rtt();
        // When a per-network option is set, it overrides the defaults. Local values of 40 and
        // above get the wider defaults (1000 max, 300 min); all others get 400 and 100.
        return rtt != null ? rtt.max : localNet >= 40 ? 1000 : 400;
    }

    public synchronized int getRttMinThreshold() {
        RtcConfig.Rtt rtt = rtt();
        return rtt != null ? rtt.min : localNet >= 40 ? 300 : 100;
    }

    private RtcConfig.Rtt rtt() {
        if (net == null) {
            return null;
        }
        // Local values 0 and 20 both select rtt_wifi; a null field falls back to the defaults in
        // the callers.
        return localNet == 50 ? net.rtt_2g : localNet == 40 ? net.rtt_3g : localNet == 30 ? net.rtt_4g : net.rtt_wifi;
    }
}
