/*
 * Runs one real-time audio or video call. The constructor loads the native libraries and creates
 * the network, voice and video engines. setParameters stores options, and joinChannel checks an
 * RtcConfig, works out codec and resolution settings and joins through NetEngine; leaveChannel and
 * then dispose tear everything down. NetEngine, VoiceEngine and VideoEngine call back into this
 * object through the listener interfaces it implements. Once the call is established, those
 * callbacks build per-user voice and video channels tracked in remoteUsers, which also holds the
 * local user. The AtomicInteger status guards most operations: a join moves it from 1 through 2 to
 * 3, a leave from 3 through 4 back to 1, and many callbacks do nothing unless it is 3.
 */
package com.netease.nrtc.engine;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.engine.rawapi.RtcStatistic;
import com.netease.nrtc.net.NetEngine;
import com.netease.nrtc.net.Netlib;
import com.netease.nrtc.net.auth_result;
import com.netease.nrtc.net.net_config;
import com.netease.nrtc.net.rtc_parameter;
import com.netease.nrtc.net.user_info;
import com.netease.nrtc.rec.LocalRecorder;
import com.netease.nrtc.trace.OrcTrace;
import com.netease.nrtc.util.CpuUtil;
import com.netease.nrtc.util.VideoSize;
import com.netease.nrtc.util.WindowOrientationListener;
import com.netease.nrtc.util.config.BitrateConfig;
import com.netease.nrtc.util.config.CodecConfigManager;
import com.netease.nrtc.util.network.NetworkChangeListener;
import com.netease.nrtc.util.network.NetworkMonitor;
import com.netease.nrtc.video2.codec.VideoCodecHelper;
import com.netease.nrtc.video2.common.SharedContext;
import com.netease.nrtc.video2.engine.EngineListener;
import com.netease.nrtc.video2.engine.VideoEngine;
import com.netease.nrtc.video2.engine.VideoFormat;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.VoiceEventListener;
import com.netease.nrtc.voice.codec.G711Codec;
import com.netease.nrtc.voice.codec.ILBCCodec;
import com.netease.nrtc.voice.codec.ISACCodec;
import com.netease.nrtc.voice.codec.OpusCodec;
import com.netease.nrtc.voice.codec.VoiceCodec;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class RtcEngine extends IRtcEngine implements EngineConfig, AudioRouteController.Listener, SignalingSender.Listener, NetEngine.Listener, LocalRecorder.Listener, CodecConfigManager.Listener, NetworkChangeListener, EngineListener, VoiceEventListener {
   private boolean audioCallProximity;
   private int audioCodecIndex;
   private int audioParameter;
   private boolean callEstablished;
   private boolean defaultFrontCamera;
   private int deviceDefaultRotation;
   /**
    * Offset added to every sensor orientation in onOrientationChanged, which reads it through the
    * engine reference; set through key_device_rotation_fixed_offset.
    */
   int deviceRotationFixedOffset;
   private Handler handler;
   IRtcEventHandler eventHandler;
   private WifiManager.WifiLock wifiLock;
   private PowerManager.WakeLock wakeLock;
   private boolean localAudioMuted;
   private boolean localVideoMuted;
   private LocalRecorder localRecorder;
   private String logPath;
   private boolean videoCropBeforeSend;
   private boolean videoRotateBeforeRendering;
   private boolean videoFpsReported;
   private boolean multiMode;
   /**
    * Lifecycle state read from any thread. It starts at 1; joinChannel compare-and-sets 1 to 2,
    * then sets 3 on success or 1 on failure. leaveChannel compare-and-sets 3 to 4 and ends at 1.
    * Checks for 3 guard callbacks and runtime setters.
    */
   private AtomicInteger status = new AtomicInteger(1);
   private boolean serverAudioRecord;
   private boolean serverVideoRecord;
   private NetEngine netEngine;
   private VoiceEngine voiceEngine;
   VideoEngine videoEngine;
   private Context context;
   private int videoCodecIndex;
   /**
    * Peer screen size looked up in onCallEstablished and given to the capture as the remote fit
    * size. It stays null when the negotiated protocol is below 10 or versionCode is below 1011.
    */
   private VideoSize otherScreenResolution;
   /**
    * Resolution index for local encoding. joinChannel picks it from CPU and device level and then
    * overrides it by videoQuality. onCallEstablished lowers it to the peer's index, and
    * startVideoSend uses it to pick a VideoFormat.
    */
   private int videoEncodeResolution;
   private int videoParameter;
   private int videoQuality;
   private String recordDir;
   /**
    * Resolution index sent in net_config; joinChannel raises it to at least videoEncodeResolution.
    */
   private int videoResolution;
   /**
    * Concurrent map from uid to RemoteUser. onCallEstablished adds the local user under
    * config.user_id, so loops that must skip the local user compare each key with config.user_id.
    */
   private Map remoteUsers;
   private SignalingSender signalingSender = null;
   private AudioRouteController speakerController;
   private int sessionRole;
   /**
    * Last orientation in degrees pushed to the video engine. The starting -1 makes the first
    * computed value (0 to 270) always count as a change.
    */
   int orientation = -1;
   private WindowOrientationListener orientationListener;
   /**
    * Joins that arrived before onCallEstablished. They are replayed through onUserJoin once the
    * call is up and then cleared. This plain HashMap is only touched from synchronized methods.
    */
   private Map pendingUsers = new HashMap();
   /**
    * Elapsed realtime of the last key frame request sent from onDisconnected; 0 lets the first
    * request pass.
    */
   private long lastKeyFrameRequestTime = 0L;
   /**
    * Last quality reported by onNetworkChange; it widens the spacing between key frame requests.
    */
   private int networkQuality = 0;
   /**
    * Set by joinChannel; it is null before the first join, which setRole checks.
    */
   RtcConfig config;
   /**
    * Created fresh by each joinChannel and filled by deleteVoiceChannel and leaveChannel;
    * getStatistic hands it out only when status is 1.
    */
   private RtcStatistic statistic;

   /**
    * Answers from the capture's isStreamReady result.
    */
   @Override
   public final synchronized boolean frontCameraIsUsing() {
      return this.videoEngine.capture.isStreamReady();
   }

   /**
    * Maps a parameter key to its current value. Some keys read live engine state while running;
    * the rest read stored fields, static flags or the codec config manager. Unknown keys are
    * logged and give null, which getParameters uses to leave them out.
    */
   private Object getParameter(String key) {
      Object value;
      switch (key) {
      case "key_video_encoder_mode":
         // While running, the encoder mode reports what the capture really uses. Otherwise it
         // reports the configured preference: forced hardware, else auto when an H264 hardware
         // encoder is supported, else software.
         if (this.status.get() == 3) {
            value = this.videoEngine.capture.isHardwareCodec() ? "media_codec_hardware" : "media_codec_software";
            break;
         }
         if (VideoCodecHelper.hasHwEncoder()) {
            if (EngineUtils.hwEncoderForced.get()) {
               value = "media_codec_hardware";
               break;
            }
            if (VideoCodecHelper.isH264HwEncoderSupported()) {
               value = "media_codec_auto";
               break;
            }
         }
         value = "media_codec_software";
         break;
      case "key_video_decoder_mode":
         // Only a one-to-one call that is running reports the remote peer's actual decoder. Multi
         // mode, or any state other than 3, returns the configured preference from getDecoderMode.
         if (this.status.get() == 3 && !this.multiMode) {
            VideoEngine engine = this.videoEngine;
            Iterator iterator = this.remoteUsers.keySet().iterator();
            long remoteId;
            // first user that is not the local one, 0 if none
            do {
               if (!iterator.hasNext()) {
                  remoteId = 0L;
                  break;
               }
               remoteId = (Long) iterator.next();
            } while (remoteId == this.config.user_id);
            // With no remote user yet, uid 0 is passed to isHwDecoder.
            value = engine.renderer.isHwDecoder(remoteId) ? "media_codec_hardware" : "media_codec_software";
            break;
         }
         value = getDecoderMode();
         break;
      case "key_video_supported_hw_encoder":
         value = VideoCodecHelper.hasHwEncoder();
         break;
      case "key_video_supported_hw_decoder":
         value = VideoCodecHelper.hasHwDecoder();
         break;
      case "key_audio_effect_acoustic_echo_canceler":
         // The enable flag and the platform-priority flag together give three modes. When the
         // enable flag is off the result is disabled, whatever the priority flag holds.
         value = AudioRouteController.aecmEnabledFlag.get()
               ? AudioRouteController.aecPlatformPriority.get() ? "audio_effect_mode_platform_builtin_priority"
               : "audio_effect_mode_sdk_builtin_priority" : "audio_effect_mode_disable";
         break;
      case "key_audio_effect_automatic_gain_control":
         value = AudioRouteController.agcEnabledFlag.get()
               ? AudioRouteController.agcPlatformPriority.get() ? "audio_effect_mode_platform_builtin_priority"
               : "audio_effect_mode_sdk_builtin_priority" : "audio_effect_mode_disable";
         break;
      case "key_audio_effect_noise_suppressor":
         value = AudioRouteController.nsEnabledFlag.get()
               ? AudioRouteController.nsPlatformPriority.get() ? "audio_effect_mode_platform_builtin_priority"
               : "audio_effect_mode_sdk_builtin_priority" : "audio_effect_mode_disable";
         break;
      case "key_server_audio_record":
         value = this.serverAudioRecord;
         break;
      case "key_server_video_record":
         value = this.serverVideoRecord;
         break;
      case "key_audio_call_proximity":
         value = this.audioCallProximity;
         break;
      case "key_video_quality":
         value = this.videoQuality;
         break;
      case "key_video_crop_before_send":
         value = this.videoCropBeforeSend;
         break;
      case "key_video_rotate_before_rending":
         value = this.videoRotateBeforeRendering;
         break;
      case "key_video_default_front_camera":
         value = this.defaultFrontCamera;
         break;
      case "key_audio_mute_local_stream":
         value = this.localAudioMuted;
         break;
      case "key_video_mute_local_stream":
         value = this.localVideoMuted;
         break;
      case "key_session_multi_mode_user_role":
         value = this.sessionRole;
         break;
      case "key_session_multi_mode":
         value = this.multiMode;
         break;
      case "key_video_fps_reported":
         value = this.videoFpsReported;
         break;
      case "key_device_default_rotation":
         value = this.deviceDefaultRotation;
         break;
      case "key_device_rotation_fixed_offset":
         value = this.deviceRotationFixedOffset;
         break;
      case "key_video_max_bitrate":
         // Read live from the bitrate config, because setParameters writes this key through
         // setVideoMaxBitrate rather than into a field here.
         value = CodecConfigManager.getInstance().getVideoBitrateConfig().maxRate;
         break;
      default:
         OrcTrace.error("RtcEngine_Java", "Get Parameter [" + key.toUpperCase() + "] unsupported!");
         value = null;
         break;
      }
      return value;
   }

   /**
    * Turns a display rotation index into degrees, rotated the other way (1 gives 270, 3 gives 90,
    * others 0), adds the fixed offset and wraps at 360. Example: rotation 1 with an offset that
    * converts to 180 gives (270 + 180) % 360 = 90. The video engine is told only when the result
    * differs from the last value.
    */
   static void onOrientationChanged(RtcEngine engine, int rotation) {
      int degrees = 0;
      switch (rotation) {
      case 1:
         degrees = 270;
         break;
      case 2:
         degrees = 180;
         break;
      case 3:
         degrees = 90;
         break;
      default:
         break;
      }
      int newOrientation = (degrees + EngineUtils.rotationToDegrees(engine.deviceRotationFixedOffset)) % 360;
      if (newOrientation != engine.orientation) {
         engine.orientation = newOrientation;
         OrcTrace.info("RtcEngine_Java", "orientationChanged -> " + engine.orientation);
         if (engine.videoEngine != null) {
            engine.videoEngine.setOrientation(engine.orientation);
         }
      }
   }

   /**
    * Sends the local status (audio mute, video sending, rtc type, recording) to peers, but only
    * once the call is established. A positive uid targets that one peer. Any other value, such as
    * -1, targets every user in remoteUsers except the local one.
    */
   private void sendSyncNotify(SignalingSender.SyncType type, long uid) {
      if (this.signalingSender != null && this.callEstablished) {
         SignalingSender.SyncStatus syncStatus = new SignalingSender.SyncStatus(this.localAudioStreamMuted(), this.videoEngine.capture.isSendingEnabled(), this.config.rtc_type, this.localRecorder.isRecording());
         List targets;
         if (uid > 0L) {
            targets = new ArrayList<>();
            targets.add(Long.valueOf(uid));
         } else {
            targets = new ArrayList<>(this.remoteUsers.keySet());
            targets.remove(Long.valueOf(this.config.user_id));
         }
         this.signalingSender.send(type, syncStatus, targets);
      }
   }

   /**
    * Holds a Wi-Fi lock and a partial wake lock: the constructor calls it with true and dispose
    * with false. It does nothing without the wake lock permission. Neither lock is reference
    * counted, so a single release frees it however many acquires came before.
    */
   private void updateWakeLocks(boolean acquire) {
      if (EngineUtils.hasWakeLockPermission(this.context)) {
         OrcTrace.info("RtcEngine_Java", new StringBuilder().append(acquire ? "acquire" : "release").append(" high performance wifi lock").toString());
         if (acquire) {
            WifiManager wifiManager = (WifiManager) this.context.getSystemService("wifi");
            // Mode 3 is WifiManager.WIFI_MODE_FULL_HIGH_PERF, which exists from SDK 12; older
            // devices get mode 1, WIFI_MODE_FULL.
            this.wifiLock = wifiManager.createWifiLock(EngineUtils.isSdkAtLeast(12) ? 3 : 1, "nrtc.voip.wifilock");
            this.wifiLock.setReferenceCounted(false);
            // The Wi-Fi lock is only taken while Wi-Fi is obtaining an address or connected;
            // otherwise it stays unheld and the release branch skips it.
            if (!this.wifiLock.isHeld()) {
               WifiInfo connectionInfo = wifiManager.getConnectionInfo();
               if (connectionInfo != null) {
                  NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(connectionInfo.getSupplicantState());
                  if (state == NetworkInfo.DetailedState.OBTAINING_IPADDR || state == NetworkInfo.DetailedState.CONNECTED) {
                     this.wifiLock.acquire();
                  }
               }
            }
         } else if (this.wifiLock != null && this.wifiLock.isHeld()) {
            this.wifiLock.release();
            this.wifiLock = null;
         }

         OrcTrace.info("RtcEngine_Java", new StringBuilder().append(acquire ? "acquire" : "release").append(" partial wake lock").toString());
         if (acquire) {
            PowerManager powerManager = (PowerManager) this.context.getSystemService("power");
            if (this.wakeLock == null) {
               // Type 1 is PowerManager.PARTIAL_WAKE_LOCK, which keeps the CPU running while the
               // screen may turn off.
               this.wakeLock = powerManager.newWakeLock(1, "nrtc.voip.wakelock");
               this.wakeLock.setReferenceCounted(false);
            }

            if (!this.wakeLock.isHeld()) {
               this.wakeLock.acquire();
            }
         } else if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
            this.wakeLock = null;
         }
      }
   }

   /**
    * Loads the network and engine native libraries, with an ABI fallback, as the constructor's
    * first step after its argument checks.
    */
   private void loadLibraries() {
      EngineUtils.loadLibraryWithAbiFallback(this.context, "nrtc_network");
      EngineUtils.loadLibraryWithAbiFallback(this.context, "nrtc_engine");
   }

   /**
    * Only logs each missing, non-empty permission name; construction goes on either way.
    */
   private void checkPermissions() {
      List missing = EngineUtils.getMissingPermissions(this.context);
      if (missing.isEmpty()) {
         OrcTrace.info("RtcEngine_Java", "permission is OK");
      } else {
         for (String permission : (List<String>) missing) {
            if (!TextUtils.isEmpty(permission)) {
               OrcTrace.error("RtcEngine_Java", "permission miss : " + permission);
            }
         }
      }
   }

   /**
    * Does nothing for the local uid. With -1 it prepares and starts each remote channel, catching
    * a failure per user so the rest still start, and then starts global native playout. With a
    * single uid it starts that channel and its per-channel playout only. The native calls are
    * bracketed by acquireRef and releaseRef.
    */
   private void startVoicePlayout(long uid) {
      OrcTrace.info("RtcEngine_Java", "startVoicePlayout ->" + uid);
      if (this.config.user_id != uid) {
         if (uid == -1L) {
            for (Long remoteId : (Set<Long>) this.remoteUsers.keySet()) {
               if (remoteId != this.config.user_id) {
                  try {
                     this.voiceEngine.prepareRemoteChannel(remoteId);
                     this.voiceEngine.startRemotePlayout(remoteId.longValue());
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
            }

            VoiceEngine voice = this.voiceEngine;
            if (voice.nativeEngine.acquireRef(false) && voice.nativeEngine.startPlayout() >= 0) {}
            voice.nativeEngine.releaseRef();
         } else {
            this.voiceEngine.prepareRemoteChannel(uid);
            this.voiceEngine.startRemotePlayout(uid);
            VoiceEngine voice = this.voiceEngine;
            if (voice.nativeEngine.acquireRef(false) && voice.nativeEngine.startPlayoutOnChannel(uid) >= 0) {}
            voice.nativeEngine.releaseRef();
         }
      }

      OrcTrace.info("RtcEngine_Java", "startVoicePlayout done");
   }

   /**
    * Logs the host app's package, version and target SDK, and the device maker, model, SDK level
    * and ABIs. SUPPORTED_ABIS exists from SDK 21, so older devices report the single CPU_ABI. Any
    * exception, such as a failed package lookup, gives an "Unknown" line instead.
    */
   private void logHostInfo() {
      try {
         PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
         String packageName = packageInfo.packageName;
         String versionName = packageInfo.versionName;
         int versionCode = packageInfo.versionCode;
         int targetSdkVersion = packageInfo.applicationInfo.targetSdkVersion;
         String[] abis;
         if (EngineUtils.isSdkAtLeast(21)) {
            abis = Build.SUPPORTED_ABIS;
         } else {
            abis = new String[]{Build.CPU_ABI};
         }

         StringBuilder builder = new StringBuilder();
         builder.append("SUPPORTED_ABIS:[ ");
         if (abis != null) {
            for (int index = 0; index < abis.length; index++) {
               builder.append(abis[index]).append(" ");
            }
         }

         StringBuilder abiInfo = builder.append("]");
         OrcTrace.info("RtcEngine_Java", "Host App->{[" + packageName + "]#version:" + versionName + "#build:" + versionCode + "#targetSdkVersion:" + targetSdkVersion + "}");
         OrcTrace.info("RtcEngine_Java", "Host Device->{MANUFACTURER:" + Build.MANUFACTURER + "#MODEL:" + Build.MODEL + "#VERSION.SDK_INT:" + Build.VERSION.SDK_INT + "#" + abiInfo.toString() + "}");
      } catch (Exception e) {
         OrcTrace.info("RtcEngine_Java", "Host -> {Unknown}");
      }
   }

   /**
    * Uses the same uid rule as startVoicePlayout. The local uid is ignored, and -1 covers every
    * other user, with exceptions caught per user.
    */
   private void stopVoiceReceiving(long uid) {
      OrcTrace.info("RtcEngine_Java", "stopVoiceReceiving ->" + uid);
      if (this.config.user_id != uid) {
         if (uid == -1L) {
            for (Long remoteId : (Set<Long>) this.remoteUsers.keySet()) {
               if (remoteId != this.config.user_id) {
                  try {
                     this.voiceEngine.stopRemoteReceive(remoteId.longValue());
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
            }
         } else {
            this.voiceEngine.stopRemoteReceive(uid);
         }
      }

      OrcTrace.info("RtcEngine_Java", "stopVoiceReceiving done");
   }

   /**
    * Records each channel's receive statistics before deleting it, because the numbers are read
    * from the native channel. leaveChannel relies on these entries to pick the channel with the
    * least freeze.
    */
   private void deleteVoiceChannel(long uid) {
      OrcTrace.info("RtcEngine_Java", "deleteVoiceChannel ->" + uid);
      if (this.config.user_id != uid) {
         if (uid == -1L) {
            for (Long remoteId : (Set<Long>) this.remoteUsers.keySet()) {
               if (remoteId != this.config.user_id) {
                  try {
                     this.updateVoiceStatistics(remoteId.longValue());
                     this.voiceEngine.deleteRemoteChannel(remoteId);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
            }
         } else {
            this.updateVoiceStatistics(uid);
            this.voiceEngine.deleteRemoteChannel(uid);
         }
      }

      OrcTrace.info("RtcEngine_Java", "deleteVoiceChannel done");
   }

   /**
    * Role 1 counts as audience only in multi mode. The default role is 1, so a one-to-one call
    * with the default role is not audience.
    */
   private boolean isAudience() {
      return this.multiMode && this.sessionRole == 1;
   }

   /**
    * Maps voice codes 1 to 5 onto 3001 to 3005; any other code gives 0.
    */
   static int toVoiceErrorCode(int code) {
      int result;
      switch (code) {
      case 1:
         result = 3001;
         break;
      case 2:
         result = 3002;
         break;
      case 3:
         result = 3003;
         break;
      case 4:
         result = 3004;
         break;
      case 5:
         result = 3005;
         break;
      default:
         result = 0;
         break;
      }
      return result;
   }

   /**
    * Configured decoder preference. EngineUtils.initialized is the flag setParameters sets for
    * media_codec_hardware, so the result is hardware when that is forced and a hardware decoder
    * exists. Otherwise it is auto when an H264 hardware decoder is supported, and software
    * otherwise.
    */
   private static String getDecoderMode() {
      if (VideoCodecHelper.hasHwDecoder()) {
         if (EngineUtils.initialized.get()) {
            return "media_codec_hardware";
         }
         if (VideoCodecHelper.isH264HwDecoderSupported()) {
            return "media_codec_auto";
         }
      }
      return "media_codec_software";
   }

   /**
    * With -1 the whole native playout stops in one call rather than per channel. With a single uid
    * only that remote playout stops. The local uid is ignored.
    */
   private void stopVoicePlayout(long uid) {
      OrcTrace.info("RtcEngine_Java", "stopVoicePlayout ->" + uid);
      if (this.config.user_id != uid) {
         if (uid == -1L) {
            VoiceEngine voice = this.voiceEngine;
            if (voice.nativeEngine.acquireRef(false) && voice.nativeEngine.stopPlayout() >= 0) {}
            voice.nativeEngine.releaseRef();
         } else {
            this.voiceEngine.stopRemotePlayout(uid);
         }
      }

      OrcTrace.info("RtcEngine_Java", "stopVoicePlayout done");
   }

   /**
    * Maps 1 to 5 onto 1001 to 1005, 10 and 11 onto 1110 and 1111, and 20 to 23 onto 2020 to 2023;
    * unlisted codes give 0.
    */
   static int toVideoErrorCode(int code) {
      int result;
      switch (code) {
      case 1:
         result = 1001;
         break;
      case 2:
         result = 1002;
         break;
      case 3:
         result = 1003;
         break;
      case 4:
         result = 1004;
         break;
      case 5:
         result = 1005;
         break;
      case 10:
         result = 1110;
         break;
      case 11:
         result = 1111;
         break;
      case 20:
         result = 2020;
         break;
      case 21:
         result = 2021;
         break;
      case 22:
         result = 2022;
         break;
      case 23:
         result = 2023;
         break;
      default:
         result = 0;
         break;
      }
      return result;
   }

   /**
    * Asks NetEngine to reconnect, but only while status is 3. onConnectionTypeChanged calls it
    * directly or through a delayed ReconnectTask.
    */
   final void reconnect() {
      if (this.status.get() == 3) {
         this.netEngine.reconnect();
      }
   }

   /**
    * Reads gap, out and freeze for one receive channel into statistic.voEStatRXMap under its uid,
    * replacing any earlier entry. Nothing is stored when the native engine cannot be acquired or
    * the read fails.
    */
   private void updateVoiceStatistics(long uid) {
      int[] stats = null;
      VoiceEngine voice = this.voiceEngine;
      if (voice.nativeEngine.acquireRef(false)) {
         int[] values = new int[3];
         if (voice.nativeEngine.getReceiveChannelStatistics(uid, values)) {
            stats = values;
         }
      }

      voice.nativeEngine.releaseRef();
      if (stats != null) {
         RtcStatistic.VoEStatRX rx = new RtcStatistic.VoEStatRX();
         rx.gap = stats[0];
         rx.out = stats[1];
         rx.freeze = stats[2];
         this.statistic.voEStatRXMap.put(uid, rx);
      }
   }

   /**
    * Flattens RtcConfig, the stored parameters and the CodecConfigManager thresholds into the
    * net_config that NetEngine.join takes. joinChannel calls it only after it has stored config
    * and initialized the codec manager.
    */
   private net_config buildNetConfig() {
      net_config netConfig = new net_config();
      netConfig.checkproxy = 0;
      netConfig.client_type = this.config.user_type;
      netConfig.peer_client_type = this.config.peer_user_type;
      StringBuilder proxyBuilder = new StringBuilder();
      // Blank proxy entries are dropped and the rest joined by commas. With none left, proxyip is
      // null and checkproxy stays 0.
      if (this.config.proxy != null) {
         for (String proxy : (List<String>) this.config.proxy) {
            if (!TextUtils.isEmpty(proxy)) {
               if (proxyBuilder.length() > 0) {
                  proxyBuilder.append(",");
               }
               proxyBuilder.append(proxy);
            }
         }
      }

      String proxies = proxyBuilder.toString();
      if (TextUtils.isEmpty(proxies)) {
         netConfig.proxyip = null;
      } else {
         netConfig.proxyip = proxies;
      }

      // groups are separated by '#', addresses inside a group by ','
      StringBuilder turnBuilder = new StringBuilder();
      // Example: turn [[a, b], ["", c]] gives "a,b#c". The list is non-empty here because
      // joinChannel rejects a null or empty one.
      for (List group : (List<List>) this.config.turn) {
         if (turnBuilder.length() > 0) {
            turnBuilder.append("#");
         }

         StringBuilder groupBuilder = new StringBuilder();
         for (String address : (List<String>) group) {
            if (!TextUtils.isEmpty(address)) {
               if (groupBuilder.length() > 0) {
                  groupBuilder.append(",");
               }
               groupBuilder.append(address);
            }
         }
         turnBuilder.append(groupBuilder.toString());
      }

      netConfig.turnip = turnBuilder.toString();
      if (!TextUtils.isEmpty(netConfig.proxyip)) {
         netConfig.checkproxy = 1;
      }

      netConfig.id = "" + this.config.user_id;
      netConfig.channel = "" + this.config.channel;
      // P2P and double tunnel default to on; each optional parameter overrides its default only
      // when present.
      netConfig.checkp2p = 1;
      netConfig.double_tunnel = true;
      if (this.config.net_optional_param != null) {
         if (this.config.net_optional_param.p2p != null) {
            netConfig.checkp2p = this.config.net_optional_param.p2p.enable ? 1 : 0;
         }

         if (this.config.net_optional_param.dTunnel != null) {
            netConfig.double_tunnel = this.config.net_optional_param.dTunnel.enable;
         }
      }

      netConfig.checkpull = 0;
      if (TextUtils.isEmpty(this.logPath)) {
         netConfig.log_path = "";
      } else {
         netConfig.log_path = this.logPath;
      }

      netConfig.client_name = "nrtc_net";
      // Native log level 6 for the "rel" server environment, 7 for any other.
      netConfig.log_level = "rel".equals(this.serverEnv()) ? 6 : 7;
      netConfig.video_parameter = this.videoParameter;
      netConfig.video_resolution = this.videoResolution;
      netConfig.audio_parameter = this.audioParameter;
      netConfig.voip_mode = this.config.rtc_type;
      netConfig.encrypt_token = this.config.encrypt_token;
      netConfig.encrypt_type = this.config.encrypt_type;
      netConfig.net_type = CodecConfigManager.getInstance().getNetType();
      netConfig.bandwidth_threshold = CodecConfigManager.getInstance().getBandwidthThreshold();
      netConfig.packetloss_threshold = CodecConfigManager.getInstance().getPacketLossThreshold();
      netConfig.codec_rate_max_threshold = CodecConfigManager.getInstance().getAudioBitrateConfig().maxRate;
      netConfig.codec_rate_min_threshold = CodecConfigManager.getInstance().getAudioBitrateConfig().minRate;
      netConfig.rate_down_weight = CodecConfigManager.getInstance().getRateDownWeight();
      netConfig.rate_up_weight = CodecConfigManager.getInstance().getRateUpWeight();
      netConfig.rtt_max_threshold = CodecConfigManager.getInstance().getRttMaxThreshold();
      netConfig.rtt_min_threshold = CodecConfigManager.getInstance().getRttMinThreshold();
      // 255 is sent whenever no usable operator code is found.
      netConfig.isp_type = 255;
      TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService("phone");
      String simOperator;
      if (telephonyManager != null) {
         simOperator = telephonyManager.getSimOperator();
      } else {
         simOperator = null;
      }

      // for country code 460 the network code after it is sent as the isp type
      if (!TextUtils.isEmpty(simOperator) && simOperator.startsWith("460")) {
         // Example: operator "46001" leaves "01", which parses to 1. A remainder that is not all
         // digits leaves 255.
         String networkCode = simOperator.substring(3);
         if (TextUtils.isDigitsOnly(networkCode)) {
            netConfig.isp_type = Integer.parseInt(networkCode);
         }
      }

      netConfig.os_type = 1;
      // The screen resolution key is sent only from versionCode 1011 on. The same threshold gates
      // peer screen cropping in onCallEstablished.
      if (this.versionCode() >= 1011) {
         Display display = ((WindowManager) this.context.getSystemService("window")).getDefaultDisplay();
         netConfig.screen_resolution = EngineUtils.findClosestResolutionKey(display.getWidth(), display.getHeight());
      }

      netConfig.support_audio_record = this.serverAudioRecord;
      netConfig.support_video_record = this.serverVideoRecord;
      netConfig.multi_user = this.multiMode;
      return netConfig;
   }

   /**
    * Stops the local recorder and sends SYNC_RECORD only if it had been recording. It then lists
    * every file in the current record directory and posts StopRecordingTask with those paths and
    * the reason: 0 from stopLocalRecording, 1 from onRecordWarning. The path array stays null when
    * there is no directory or the listing fails.
    */
   private void stopRecorderImpl(int reason) {
      OrcTrace.info("RtcEngine_Java", "stopRecorderImpl(" + reason + ")");
      if (this.localRecorder != null) {
         boolean recording = this.localRecorder.isRecording();
         this.localRecorder.stop();
         if (recording) {
            this.sendSyncNotify(SignalingSender.SyncType.SYNC_RECORD, -1L);
         }
      }

      String[] files = null;
      if (!TextUtils.isEmpty(this.recordDir)) {
         File dir = new File(this.recordDir);
         if (dir.isDirectory()) {
            File[] recorded = dir.listFiles();
            if (recorded != null) {
               files = new String[recorded.length];
               for (int index = 0; index < recorded.length; index++) {
                  files[index] = recorded[index].getAbsolutePath();
               }

               OrcTrace.info("RtcEngine_Java", "Record file path->" + dir.getAbsolutePath() + "#count->" + recorded.length);
            }
         }
      }

      this.handler.post(new StopRecordingTask(this, files, reason));
   }

   /**
    * For each target user it sets the decoder and stream protocol from the lower of the local net
    * library version and the user's version. It also sets the codec and the render view, then
    * starts receive and render. The result is true whenever uid is not the local one, even for an
    * unknown uid; -1 covers every entry in remoteUsers.
    */
   private boolean startVideoReceive(long uid) {
      OrcTrace.info("RtcEngine_Java", "startVideoReceive ->" + uid);
      boolean started = false;
      if (this.config.user_id != uid) {
         if (uid == -1L) {
            for (RemoteUser user : (Collection<RemoteUser>) this.remoteUsers.values()) {
               this.videoEngine.setDecoderProtocol(user.uid, toVideoProtocolVersion(Math.min(Netlib.version(), user.protocolVersion)));
               this.videoEngine.setCodec(user.uid, this.videoCodecIndex);
               this.videoEngine.setProtocolVersion(user.uid, toVideoProtocolVersion(Math.min(Netlib.version(), user.protocolVersion)));
               this.videoEngine.setRender(user.uid, user.renderView);
               this.videoEngine.startReceive(user.uid);
               this.videoEngine.startRender(user.uid);
            }

            started = true;
         } else {
            RemoteUser user = (RemoteUser) this.remoteUsers.get(uid);
            if (user != null) {
               this.videoEngine.setDecoderProtocol(user.uid, toVideoProtocolVersion(Math.min(Netlib.version(), user.protocolVersion)));
               this.videoEngine.setCodec(user.uid, this.videoCodecIndex);
               this.videoEngine.setProtocolVersion(user.uid, toVideoProtocolVersion(Math.min(Netlib.version(), user.protocolVersion)));
               this.videoEngine.setRender(user.uid, user.renderView);
               this.videoEngine.startReceive(user.uid);
               this.videoEngine.startRender(user.uid);
            }

            started = true;
         }
      }

      OrcTrace.info("RtcEngine_Java", "startVideoReceive done");
      return started;
   }

   /**
    * Net version 12 gives 1, 13 and above give 2, anything lower gives 0. Example: min(14, 11) =
    * 11 gives 0.
    */
   private static int toVideoProtocolVersion(int netVersion) {
      return netVersion == 12 ? 1 : netVersion >= 13 ? 2 : 0;
   }

   /**
    * -1 deletes the channel of every entry in remoteUsers, the local one included; the map entries
    * themselves stay.
    */
   private void deleteVideoChannel(long uid) {
      OrcTrace.info("RtcEngine_Java", "deleteVideoChannel ->" + uid);
      if (uid == -1L) {
         for (RemoteUser user : (Collection<RemoteUser>) this.remoteUsers.values()) {
            this.videoEngine.deleteChannel(user.uid);
         }
      } else {
         this.videoEngine.deleteChannel(uid);
      }

      OrcTrace.info("RtcEngine_Java", "deleteVideoChannel done");
   }

   /**
    * Picks the audio send codec from the negotiated codec index and, from protocol 3 on, the codec
    * profile. It sets the native send codec with the initial bitrate, applies the stored mute,
    * then starts native sending and the sender thread. It needs the local user in remoteUsers, so
    * it only works after onCallEstablished. It returns false if the sender already runs, the
    * native engine is unavailable or startSend fails.
    */
   private boolean startVoiceSend() {
      boolean started = true;
      VoiceCodec codec = null;
      OrcTrace.info("RtcEngine_Java", "startVoiceSend");
      RemoteUser localUser = (RemoteUser) this.remoteUsers.get(this.config.user_id);
      CodecConfigManager.getInstance().setAudioCodecIndex(this.audioCodecIndex);
      // Below protocol 3 only G711, iLBC and iSAC are possible; index 4 falls to the iLBC default
      // below.
      boolean legacyProtocol = localUser.protocolVersion < 3;
      int codecIndex = this.audioCodecIndex;
      int initRate = CodecConfigManager.getInstance().getAudioBitrateConfig().initRate;
      int profile = CodecConfigManager.getInstance().getCodecProfile();
      if (legacyProtocol) {
         switch (codecIndex) {
         case 2:
            codec = G711Codec.create();
            break;
         case 5:
            codec = ILBCCodec.create();
            break;
         case 6:
            codec = ISACCodec.create();
            break;
         default:
            codec = null;
            break;
         }
      } else {
         switch (profile) {
         case 0:
            switch (codecIndex) {
            case 2:
               codec = G711Codec.create();
               break;
            case 4:
               codec = OpusCodec.createLowRate();
               break;
            case 5:
               codec = ILBCCodec.create();
               break;
            case 6:
               codec = ISACCodec.create();
               break;
            default:
               break;
            }
            break;
         // Profile 20 builds codecs with explicit rates and frame lengths. G711 and iLBC use 8 kHz
         // and 30 ms, Opus uses 16 kHz and 40 ms, and iSAC uses 16 kHz and 30 ms.
         case 20:
            switch (codecIndex) {
            case 2:
               OrcTrace.info("CodecG711Inst", "createCodec30Ms8K");
               codec = new G711Codec(8000, 30);
               break;
            case 4:
               OrcTrace.info("CodecOpusInst", "createCodec40Ms16K");
               codec = new OpusCodec(16000, 40);
               break;
            case 5:
               OrcTrace.info("CodecILBCInst", "createCodec30Ms8K");
               codec = new ILBCCodec(8000, 30);
               break;
            case 6:
               OrcTrace.info("CodecISACInst", "createCodec30Ms16K");
               codec = new ISACCodec(16000, 30);
               break;
            default:
               break;
            }
            break;
         case 30:
            switch (codecIndex) {
            case 2:
               codec = G711Codec.create();
               break;
            case 4:
               codec = OpusCodec.create();
               break;
            case 5:
               codec = ILBCCodec.create();
               break;
            case 6:
               codec = ISACCodec.create();
               break;
            default:
               break;
            }
            break;
         case 40:
            switch (codecIndex) {
            case 2:
               codec = G711Codec.create();
               break;
            case 4:
               codec = OpusCodec.create();
               break;
            case 5:
               codec = ILBCCodec.create();
               break;
            case 6:
               codec = ISACCodec.create();
               break;
            default:
               break;
            }
            break;
         case 50:
            switch (codecIndex) {
            case 2:
               codec = G711Codec.create();
               break;
            case 4:
               codec = OpusCodec.createLowRate();
               break;
            case 5:
               codec = ILBCCodec.create();
               break;
            case 6:
               codec = ISACCodec.create();
               break;
            default:
               break;
            }
            break;
         default:
            codec = null;
            break;
         }
      }

      // Any unmatched index or profile ends in iLBC, so codec is never null from here on.
      if (codec == null) {
         codec = ILBCCodec.create();
      }

      codec.bitrate = initRate;
      VoiceEngine voice = this.voiceEngine;
      if (voice.nativeEngine.acquireRef(false)) {
         voice.nativeEngine.setSendCodec(codec.payloadType, codec.sampleRate, codec.channels, codec.packetDuration, codec.bitrate);
      }

      voice.nativeEngine.releaseRef();
      // Peers on the legacy protocol also get manual mode with the same payload type and sample
      // rate.
      if (legacyProtocol) {
         VoiceEngine manualVoice = this.voiceEngine;
         if (manualVoice.nativeEngine.acquireRef(false)) {
            manualVoice.nativeEngine.setEngineManualMode(codec.payloadType, codec.sampleRate);
         }

         manualVoice.nativeEngine.releaseRef();
      }

      this.voiceEngine.setMute(this.localAudioMuted);
      VoiceEngine sendVoice = this.voiceEngine;
      if (sendVoice.sender == null) {
         sendVoice.sender = sendVoice.new Sender();
      }

      // A sender already running means an earlier start, so the call returns false without
      // touching native sending.
      if (!sendVoice.sender.runner.isRunning()) {
         if (sendVoice.nativeEngine.acquireRef(false)) {
            if (sendVoice.nativeEngine.startSend() != 0) {
               started = false;
            }
         } else {
            started = false;
         }

         sendVoice.nativeEngine.releaseRef();
         if (started) {
            VoiceEngine.Sender sender = sendVoice.sender;
            if (!sender.runner.isRunning()) {
               sender.prepare();
            }

            sender.runner.start();
         }
      } else {
         OrcTrace.info("VoiceEngine-Java", "sender is already running");
         started = false;
      }

      return EngineUtils.logCallResult(started, "RtcEngine_Java", "voe#startSend");
   }

   /**
    * Stops and drops the sender thread, so the next startVoiceSend builds a new one. It then stops
    * native sending; the result is only logged.
    */
   private void stopVoiceSend() {
      VoiceEngine voice = this.voiceEngine;
      if (voice.sender != null && voice.sender.runner.isRunning()) {
         voice.sender.runner.stop();
         voice.sender = null;
      }

      boolean stopped = voice.nativeEngine.acquireRef(false) && voice.nativeEngine.stopSend() == 0;
      voice.nativeEngine.releaseRef();
      EngineUtils.logCallResult(stopped, "RtcEngine_Java", "voe#stopSend");
   }

   /**
    * -1 stops rendering for every entry in remoteUsers, the local preview included.
    */
   private void stopVideoRendering(long uid) {
      OrcTrace.info("RtcEngine_Java", "stopVideoRending(" + uid + ") start");
      if (uid == -1L) {
         for (RemoteUser user : (Collection<RemoteUser>) this.remoteUsers.values()) {
            this.videoEngine.stopRender(user.uid);
         }
      } else {
         this.videoEngine.stopRender(uid);
      }

      OrcTrace.info("RtcEngine_Java", "stopVideoRending(" + uid + ") done");
   }

   /**
    * -1 stops receiving for every entry in remoteUsers.
    */
   private void stopVideoReceive(long uid) {
      OrcTrace.info("RtcEngine_Java", "stopVideoReceive(" + uid + ") start");
      if (uid == -1L) {
         for (RemoteUser user : (Collection<RemoteUser>) this.remoteUsers.values()) {
            this.videoEngine.stopReceive(user.uid);
         }
      } else {
         this.videoEngine.stopReceive(uid);
      }

      OrcTrace.info("RtcEngine_Java", "stopVideoReceive(" + uid + ") done");
   }

   /**
    * Binds the local uid, protocol version, remote fit size, codec and preview view to the video
    * engine and applies the stored video mute. It then starts the camera with the VideoFormat for
    * videoEncodeResolution. It needs the local user in remoteUsers. It returns false when the
    * device has no camera or the capture fails to start.
    */
   private boolean startVideoSend() {
      boolean useFrontCamera = true;
      boolean started = false;
      OrcTrace.info("RtcEngine_Java", "startVideoSend");
      RemoteUser localUser = (RemoteUser) this.remoteUsers.get(this.config.user_id);
      int protocolVersion = toVideoProtocolVersion(localUser.protocolVersion);
      OrcTrace.info("RtcEngine_Java", "local video protocol ver -> " + protocolVersion);
      VideoEngine engine = this.videoEngine;
      // localUid is also what takeSnapshot compares against to choose capture over renderer.
      long localUid = engine.localUid = this.config.user_id;
      engine.capture.setCallId(localUid);
      this.videoEngine.setProtocolVersion(this.config.user_id, protocolVersion);
      this.videoEngine.capture.setRemoteFitSize(this.otherScreenResolution);
      this.videoEngine.setCodec(this.config.user_id, this.videoCodecIndex);
      this.videoEngine.setRender(this.config.user_id, localUser.renderView);
      this.videoEngine.startRender(this.config.user_id);
      if (this.localVideoMuted) {
         this.videoEngine.muteLocalVideo();
      } else {
         this.videoEngine.unmuteLocalVideo();
      }

      int resolutionIndex = this.videoEncodeResolution;
      AudioRouteController.initVideoFormats();
      VideoFormat format;
      // Indexes 1 to 10 select their own format; any other index uses format 4.
      if (resolutionIndex > 0 && resolutionIndex <= 10) {
         format = (VideoFormat) AudioRouteController.videoFormats.get(resolutionIndex);
      } else {
         format = (VideoFormat) AudioRouteController.videoFormats.get(4);
      }

      if (Camera.getNumberOfCameras() > 0) {
         boolean preferFront = this.defaultFrontCamera;
         int facing = this.videoEngine.capture.getStreamId();
         // a known camera facing wins over the default; fall back to the other camera if the wanted one is missing
         if (facing >= 0 ? EngineUtils.isFrontCamera(facing) : preferFront) {
            // Facing 1 is the front camera and 0 the back one. Example: when the back camera is
            // wanted but missing, useFrontCamera stays true; when the front is wanted but missing,
            // the back is used.
            if (TextUtils.isEmpty(EngineUtils.getCameraInfoByFacing(1))) {
               useFrontCamera = false;
            }
         } else if (!TextUtils.isEmpty(EngineUtils.getCameraInfoByFacing(0))) {
            useFrontCamera = false;
         }

         VideoEngine previewEngine = this.videoEngine;
         int width = format.width;
         int height = format.height;
         int frameRate = format.frameRate;
         started = EngineUtils.logCallResult(previewEngine.capture.start(useFrontCamera, width, height, frameRate), "RtcEngine_Java", "vie#startPreviewWithSend");
      }

      return started;
   }

   /**
    * Stops the camera capture and always returns true.
    */
   private boolean stopVideoSend() {
      OrcTrace.info("RtcEngine_Java", "stopVideoSend");
      this.videoEngine.capture.stop();
      OrcTrace.info("RtcEngine_Java", "stopVideoSend done");
      return true;
   }

   @Override
   public final void onDisconnectServer() {
      OrcTrace.info("RtcEngine_Java", "onDisconnectServer");
      if (this.status.get() != 3) {
         OrcTrace.info("RtcEngine_Java", "status not running");
      } else if (this.eventHandler != null) {
         this.eventHandler.onDisconnectServer();
      }
   }

   @Override
   public final void onP2PState(int state) {
      OrcTrace.info("RtcEngine_Java", "onP2PState->" + state);
   }

   @Override
   public final void onAudioDeviceEvent(int event, String desc) {
      OrcTrace.info("RtcEngine_Java", "onAudioDeviceEvent->" + event + "#" + desc);
      // Posted so the application sees the event on the main thread.
      this.handler.post(new AudioDeviceEventTask(this, event, desc));
   }

   @Override
   public final void onConnected(long uid) {
      OrcTrace.info("RtcEngine_Java", "onFirstVideoFrameAvailable->" + uid);
      // Posts FirstFrameTask for the uid to the main thread.
      this.handler.post(new FirstFrameTask(this, uid));
   }

   /**
    * Tears down the user's voice playout, receive and channel, then video render, receive and
    * channel. Only then are the map entry removed and the signaling sender told, so the helpers
    * can still find the user. Voice calls for the local uid are ignored by the helpers.
    */
   @Override
   public final synchronized void onUserLeave(long uid, int reason) {
      OrcTrace.info("RtcEngine_Java", "onUserLeave->" + uid + " #" + reason);
      if (this.status.get() != 3) {
         OrcTrace.info("RtcEngine_Java", "status not running");
      } else {
         this.stopVoicePlayout(uid);
         this.stopVoiceReceiving(uid);
         this.deleteVoiceChannel(uid);
         this.stopVideoRendering(uid);
         this.stopVideoReceive(uid);
         this.deleteVideoChannel(uid);
         this.remoteUsers.remove(Long.valueOf(uid));
         this.signalingSender.updatePeer(uid);
         OrcTrace.info("RtcEngine_Java", "user remained->" + this.remoteUsers.size());
         if (this.eventHandler != null) {
            this.eventHandler.onUserLeave(uid, reason);
         }
      }
   }

   @Override
   public final void onError(long uid, int event, String desc) {
      OrcTrace.info("RtcEngine_Java", "onVideoDeviceEvent->" + uid + "#" + event + "#" + desc);
      // Posts VideoDeviceEventTask with the uid, event and description to the main thread.
      this.handler.post(new VideoDeviceEventTask(this, uid, event, desc));
   }

   /**
    * Before the call is established, joins are queued in pendingUsers. While running, a known uid
    * has all its channels torn down and rebuilt. A new uid gets a RemoteUser with its own
    * SurfaceView and the peer's net version. Playout always restarts, video receive restarts only
    * in video mode, and the peer gets a full status sync.
    */
   @Override
   public final synchronized void onUserJoin(long uid, user_info userInfo) {
      OrcTrace.info("RtcEngine_Java", "onUserJoin->" + uid + ", " + userInfo.toString());
      if (!this.callEstablished) {
         this.pendingUsers.put(uid, userInfo);
         OrcTrace.info("RtcEngine_Java", "pending user");
      } else if (this.status.get() != 3) {
         OrcTrace.info("RtcEngine_Java", "status not running");
      } else {
         if (this.remoteUsers.containsKey(uid)) {
            this.videoEngine.stopRender(uid);
            this.videoEngine.stopReceive(uid);
            this.videoEngine.deleteChannel(uid);
            this.voiceEngine.stopRemotePlayout(uid);
            this.voiceEngine.stopRemoteReceive(uid);
            this.voiceEngine.deleteRemoteChannel(uid);
            if (this.signalingSender != null) {
               this.signalingSender.updatePeer(uid);
            }
         } else {
            RemoteUser user = new RemoteUser();
            user.uid = uid;
            user.renderView = EngineUtils.createSurfaceView(this.context);
            user.protocolVersion = userInfo.net_version;
            this.remoteUsers.put(uid, user);
         }

         this.startVoicePlayout(uid);
         if (this.config.rtc_type == 2) {
            this.startVideoReceive(uid);
         }

         if (this.eventHandler != null) {
            this.eventHandler.onUserJoined(uid);
         }

         this.sendSyncNotify(SignalingSender.SyncType.SYNC_ALL_STATUS, uid);
      }
   }

   @Override
   public final void onMuteStatusChange(long uid, boolean muted) {
      OrcTrace.info("RtcEngine_Java", "onMuteStatusChange->" + uid + "#" + muted);
      this.handler.post(new MuteStatusTask(this, uid, muted));
   }

   @Override
   public final void onStatus(long uid, boolean success, String file) {
      OrcTrace.info("RtcEngine_Java", "onSnapshot->" + uid + "#" + success);
      this.handler.post(new SnapshotTask(this, uid, success, file));
   }

   /**
    * Reports the join result to the application. In multi mode a 200 result also builds the call
    * parameters locally and calls onCallEstablished itself. Those parameters take the audio index
    * from the CPU level and use the local net version for both sides.
    */
   @Override
   public final void onConnectedServer(auth_result authResult) {
      OrcTrace.info("RtcEngine_Java", "onConnectedServer->" + authResult.toString());
      if (this.status.get() != 3) {
         OrcTrace.info("RtcEngine_Java", "status not running");
      } else {
         if (this.eventHandler != null) {
            this.eventHandler.onJoinedChannel(authResult.code, authResult.videoFileName, authResult.audioFileName);
         }

         // multi mode has no peer negotiation, so the call is set up with local defaults
         if (this.multiMode && authResult.code == 200) {
            rtc_parameter parameter = new rtc_parameter();
            int audioParam;
            // CPU level 1 gives audio index 2, levels 2 and 3 give 5, and other levels give 4.
            switch (CpuUtil.getLevel()) {
            case 1:
               audioParam = 2;
               break;
            case 2:
            case 3:
               audioParam = 5;
               break;
            default:
               audioParam = 4;
               break;
            }

            parameter.audio_parameter = audioParam;
            parameter.video_parameter = 5;
            parameter.video_resolution = 11;
            parameter.my_protocal_version = Netlib.version();
            parameter.other_protocal_version = Netlib.version();
            parameter.other_screen_resolution = 0;
            parameter.other_net_type = 2;
            this.onCallEstablished(parameter);
         }
      }
   }

   /**
    * Acts once per join; later calls while callEstablished is true are logged as reconnecting. It
    * adds the local user with the lower of the two protocol versions and takes the negotiated
    * codec indexes. It lowers the encode resolution to what the peer decodes, activates audio
    * routing and sets the peer net type. Then it starts sending unless audience, and finally
    * replays the pending joins.
    */
   @Override
   public final synchronized void onCallEstablished(rtc_parameter parameter) {
      int peerNetType = 0;
      OrcTrace.info("RtcEngine_Java", "onCallEstablished");
      OrcTrace.info("RtcEngine_Java", parameter.toString());
      if (this.status.get() != 3) {
         OrcTrace.info("RtcEngine_Java", "status not running");
      } else if (!this.callEstablished) {
         // Set before the pending joins are replayed, so onUserJoin takes its running branch
         // instead of queueing them again.
         this.callEstablished = true;
         int protocolVersion = Math.min(parameter.my_protocal_version, parameter.other_protocal_version);
         OrcTrace.info("RtcEngine_Java", "my protocol version -> " + parameter.my_protocal_version);
         OrcTrace.info("RtcEngine_Java", "remote protocol version -> " + parameter.other_protocal_version);
         RemoteUser localUser = new RemoteUser();
         localUser.uid = this.config.user_id;
         localUser.protocolVersion = protocolVersion;
         localUser.renderView = EngineUtils.createSurfaceView(this.context);
         this.remoteUsers.put(this.config.user_id, localUser);
         this.audioCodecIndex = parameter.audio_parameter;
         OrcTrace.info("RtcEngine_Java", "audio codec index -> " + this.audioCodecIndex);
         this.videoCodecIndex = parameter.video_parameter;
         OrcTrace.info("RtcEngine_Java", "video codec index -> " + this.videoCodecIndex);
         OrcTrace.info("RtcEngine_Java", "video other decode resolution index -> " + parameter.video_resolution);
         // Example: local index 10 and peer index 6 give 6.
         this.videoEncodeResolution = Math.min(this.videoEncodeResolution, parameter.video_resolution);
         OrcTrace.info("RtcEngine_Java", "video encode resolution index -> " + this.videoEncodeResolution);
         int screenResolution = parameter.other_screen_resolution;
         if (EngineUtils.resolutionTable == null) {
            EngineUtils.initResolutionTable();
         }

         this.otherScreenResolution = (VideoSize) EngineUtils.resolutionTable.get(screenResolution);
         OrcTrace.info("RtcEngine_Java", new StringBuilder("video other resolution -> ").append(this.otherScreenResolution == null ? "null" : this.otherScreenResolution.toString()).toString());
         if (protocolVersion < 10 || this.versionCode() < 1011) {
            this.otherScreenResolution = null;
            OrcTrace.info("RtcEngine_Java", "disable video crop");
         }

         if (this.eventHandler != null) {
            this.eventHandler.onCallEstablished();
         }

         this.speakerController.activate();
         CodecConfigManager configManager = CodecConfigManager.getInstance();
         // Only one-to-one calls map the peer network type: 1 to 40, 2 to 20, 11 to 50 and 12 to
         // 30. Multi mode and unknown types give 0.
         if (!this.multiMode) {
            switch (parameter.other_net_type) {
            case 1:
               peerNetType = 40;
               break;
            case 2:
               peerNetType = 20;
               break;
            case 11:
               peerNetType = 50;
               break;
            case 12:
               peerNetType = 30;
               break;
            default:
               peerNetType = 0;
               break;
            }
         }

         configManager.setPeerNetType(peerNetType);
         if (this.isAudience()) {
            OrcTrace.info("RtcEngine_Java", "role is audience");
         } else {
            // Start failures are reported on the main thread through posted tasks, and the setup
            // carries on.
            if (!this.startVoiceSend()) {
               this.handler.post(new VoiceSendFailTask(this));
            }

            if (this.config.rtc_type == 2 && !this.startVideoSend()) {
               this.handler.post(new VideoSendFailTask(this));
            }
         }

         // Java monitors are reentrant, so calling the synchronized onUserJoin from here does not
         // block.
         for (Long pendingId : (Set<Long>) this.pendingUsers.keySet()) {
            long uid = pendingId;
            this.onUserJoin(uid, (user_info) this.pendingUsers.get(Long.valueOf(uid)));
         }

         this.pendingUsers.clear();
      } else {
         OrcTrace.info("RtcEngine_Java", "reConnecting");
      }
   }

   @Override
   public final void sendCommand(String command, long uid) {
      if (this.callEstablished && this.status.get() == 3 && this.netEngine != null) {
         if (this.netEngine.connectState.get() == 1) {
            byte[] bytes = command.getBytes(Charset.forName("UTF-8"));
            if (Netlib.sendNotify(bytes, bytes.length, uid) == 0) {}
         }
      } else {
         OrcTrace.info("RtcEngine_Java", "can not send command");
      }
   }

   @Override
   public final void onSpeakerModeChange(boolean speakerOn) {
      if (this.speakerController.aecmEnabled) {
         int aecmMode = speakerOn ? 3 : this.speakerController.isHeadsetConnected() ? 1 : 2;
         VoiceEngine voice = this.voiceEngine;
         if (voice.nativeEngine.acquireRef(false)) {
            voice.nativeEngine.setAecmMode(aecmMode);
         }

         voice.nativeEngine.releaseRef();
      }
   }

   @Override
   public final void onBitrateChange(boolean all, boolean videoChanged, boolean audioChanged) {
      BitrateConfig videoConfig = CodecConfigManager.getInstance().getVideoBitrateConfig();
      BitrateConfig audioConfig = CodecConfigManager.getInstance().getAudioBitrateConfig();
      NetEngine engine = this.netEngine;
      int audioMax = audioConfig.maxRate;
      int audioMin = audioConfig.minRate;
      int rttMax = CodecConfigManager.getInstance().getRttMaxThreshold();
      int rttMin = CodecConfigManager.getInstance().getRttMinThreshold();
      int videoMax = videoConfig.maxRate;
      int videoMin = videoConfig.minRate;
      int videoInit = videoConfig.initRate;
      if (engine.connectState.get() == 1) {
         Netlib.setAudioRateAndRttThreshold(audioMax, audioMin, rttMax, rttMin);
         Netlib.setVideoRateThreshold(videoInit, videoMax, videoMin);
      }

      this.videoQuality = CodecConfigManager.getInstance().getVideoQuality();
      NetEngine qualityEngine = this.netEngine;
      int quality = this.videoQuality;
      if (qualityEngine.connectState.get() == 1) {
         Netlib.setVideoQuality(quality);
      }

      if (all || videoChanged) {
         OrcTrace.info("RtcEngine_Java", "video bitrate -> " + videoConfig.toString());
      }

      if (all || audioChanged) {
         OrcTrace.info("RtcEngine_Java", "audio bitrate -> " + audioConfig.toString());
      }
   }

   @Override
   public final void sendAudioPacket(byte[] data, int length, int type) {
      if (this.netEngine != null && this.netEngine.connectState.get() == 1 && Netlib.sendAudio(data, length, type) == 0) {}
   }

   @Override
   public final void onNotify(byte[] data, long uid) {
      if (data != null && this.signalingSender != null && this.remoteUsers.containsKey(uid)) {
         this.signalingSender.sendText(new String(data), uid);
      }
   }

   @Override
   public final void onVideoPacket(byte[] data, long uid, int type, int length) {
      if (this.callEstablished) {
         this.videoEngine.renderer.pushPacket(uid, type, data, length);
      }
   }

   @Override
   public final int setVoiceBitrate(int bitrate) {
      OrcTrace.info("RtcEngine_Java", "Voice bitrate->" + bitrate);
      if (this.status.get() != 3) {
         OrcTrace.info("RtcEngine_Java", "status not running");
      }

      if (this.voiceEngine != null) {
         VoiceEngine voice = this.voiceEngine;
         long rate = bitrate;
         if (voice.nativeEngine.acquireRef(false)) {
            voice.nativeEngine.setSendCodecRate(rate);
         }

         voice.nativeEngine.releaseRef();
      }

      return 0;
   }

   @Override
   public final void onSelfLeave() {
      OrcTrace.info("RtcEngine_Java", "onSelfLeave");
      if (this.eventHandler != null) {
         this.eventHandler.onLeaveChannel();
      }
   }

   @Override
   public final void onDisconnected(long uid) {
      // requests are spaced wider the worse the network quality is
      if (!this.multiMode && SystemClock.elapsedRealtime() - this.lastKeyFrameRequestTime > (this.networkQuality + 1) * 1000) {
         this.sendSyncNotify(SignalingSender.SyncType.REQ_VIDEO_KEY_FRAME, uid);
         OrcTrace.info("RtcEngine_Java", "request remote key frame!");
         this.lastKeyFrameRequestTime = SystemClock.elapsedRealtime();
      }
   }

   @Override
   public final void onNetworkChange(long uid, int quality) {
      OrcTrace.info("RtcEngine_Java", "onNetChange->" + quality);
      if (this.status.get() != 3) {
         OrcTrace.info("RtcEngine_Java", "status not running");
      } else {
         this.networkQuality = quality;
         if (this.eventHandler != null) {
            this.eventHandler.onNetworkQuality(uid, quality);
         }
      }
   }

   @Override
   public final void onCameraStatusChange(long uid, boolean enabled) {
      OrcTrace.info("RtcEngine_Java", "onCameraStatusChange->" + uid + "#" + enabled);
      this.handler.post(new CameraStatusTask(this, uid, enabled));
   }

   @Override
   public final void sendVideoPacket(byte[] data, int length, int type) {
      if (this.netEngine != null && this.netEngine.connectState.get() == 1 && Netlib.sendVideo(data, length, type) == 0) {}
   }

   @Override
   public final void onVoicePacket(byte[] data, long uid, int timestamp, int length) {
      if (this.callEstablished) {
         VoiceEngine voice = this.voiceEngine;
         long packetTime = timestamp;
         if (voice.nativeEngine.acquireRef(false)) {
            voice.nativeEngine.receivePacket(uid, data, 0, length, packetTime);
         }

         voice.nativeEngine.releaseRef();
      }
   }

   @Override
   public final void onPeerDisconnected() {
      OrcTrace.info("RtcEngine_Java", "onPeerDisconnected");
   }

   @Override
   public final void onPeerNetTypeChange(int netType) {
      OrcTrace.info("RtcEngine_Java", "onPeerNetTypeChange->" + netType);
      if (this.status.get() != 3) {
         OrcTrace.info("RtcEngine_Java", "status not running");
      } else {
         CodecConfigManager.getInstance().setPeerNetType(netType);
      }
   }

   @Override
   public final void onRequestKeyFrame(long uid) {
      OrcTrace.info("RtcEngine_Java", "onRequestKeyFrame->" + uid);
      this.videoEngine.capture.requestKeyFrame();
   }

   @Override
   public final void onRtcModeChange(long uid, int mode) {
      OrcTrace.info("RtcEngine_Java", "onRtcModeChange->" + uid + "#" + mode);
      this.handler.post(new RtcModeTask(this, mode, uid));
   }

   @Override
   public final void onRecordStatusChange(long uid, boolean recording) {
      OrcTrace.info("RtcEngine_Java", "onRecordStatusChange->" + uid + "#" + recording);
      this.handler.post(new RecordStatusTask(this, uid, recording));
   }

   @Override
   public final void onProtocolIncompatible(int code) {
      OrcTrace.info("RtcEngine_Java", "onProtocolIncompatible->" + code);
      if (this.status.get() != 3) {
         OrcTrace.info("RtcEngine_Java", "status not running");
      } else if (this.eventHandler != null) {
         this.eventHandler.onProtocolIncompatible(code);
      }
   }

   @Override
   public final void onRecordWarning(long available) {
      OrcTrace.error("RtcEngine_Java", "onRecordWarning ->" + available);
      this.stopRecorderImpl(1);
   }

   @Override
   public final void onQuality(long uid, int fps) {
      if (this.videoFpsReported) {
         this.handler.post(new VideoQualityTask(this, uid, fps));
      }
   }

   /**
    * Releases voice, video, signaling, audio routing, the recorder, network listening and the wake
    * locks, then nulls the engine references, so the object cannot be reused. Whether the channel
    * is still joined is checked first. The IllegalStateException, though, is thrown only after all
    * teardown and after the trace is destroyed.
    */
   @Override
   public final synchronized void dispose() {
      boolean stillJoined = false;
      OrcTrace.info("RtcEngine_Java", "dispose start");
      if (!this.netEngine.isIdle()) {
         stillJoined = true;
      }

      VoiceEngine voice = this.voiceEngine;
      OrcTrace.info("VoiceEngine-Java", "dispose start");
      if (voice.sender != null) {
         voice.sender.runner.stop();
      }

      voice.nativeEngine.releaseRef();
      OrcTrace.info("VoiceEngine-Java", "dispose done");
      VideoEngine engine = this.videoEngine;
      OrcTrace.info("VideoEngine2", "vie2 dispose start");
      engine.capture.dispose();
      engine.renderer.release();
      engine.capture = null;
      engine.renderer = null;
      SharedContext.getInstance().release();
      OrcTrace.info("VideoEngine2", "vie2 dispose done");
      this.signalingSender.stop();
      this.speakerController.deactivate();
      this.localRecorder.stop();
      NetworkMonitor.removeListener(this);
      CodecConfigManager.getInstance().reset();
      this.updateWakeLocks(false);
      this.voiceEngine = null;
      this.videoEngine = null;
      this.signalingSender = null;
      this.speakerController = null;
      this.localRecorder = null;
      this.orientationListener = null;
      this.eventHandler = null;
      OrcTrace.info("RtcEngine_Java", "dispose done");
      OrcTrace.destroy();
      if (stillJoined) {
         throw new IllegalStateException("need leave channel before dispose");
      }
   }

   @Override
   public final int setVoicePacketSize(int size) {
      int result = 0;
      OrcTrace.info("RtcEngine_Java", "Voice packet size->" + size);
      if (this.status.get() != 3) {
         OrcTrace.info("RtcEngine_Java", "status not running");
         result = -1;
      } else {
         VoiceEngine voice = this.voiceEngine;
         boolean decrease = size < 0;
         if (voice.nativeEngine.acquireRef(false)) {
            result = voice.nativeEngine.adjustPacketSize(decrease);
         }

         voice.nativeEngine.releaseRef();
      }

      return result;
   }

   @Override
   public final int setVideoBitrate(int bitrate) {
      OrcTrace.info("RtcEngine_Java", "Video bitrate->" + bitrate);
      int result;
      if (this.status.get() != 3) {
         OrcTrace.info("RtcEngine_Java", "status not running");
         result = -1;
      } else {
         if (this.videoEngine.capture.isSendingEnabled()) {
            this.videoEngine.capture.setBitrate(bitrate);
         }

         result = 0;
      }

      return result;
   }

   @Override
   public final void onConnectionTypeChanged(int type) {
      OrcTrace.info("RtcEngine_Java", "onConnectionTypeChanged (" + type + ")");
      this.handler.post(new ConnectionTypeTask(this, type));
      if (type != 70) {
         if (this.config.user_type == 2) {
            this.handler.postDelayed(new ReconnectTask(this), 1000L);
         } else {
            this.reconnect();
         }
      }
   }

   @Override
   public final synchronized RtcParameters getParameters(RtcParameters parameters) {
      RtcParameters result = new RtcParameters();
      List keys = new ArrayList<>();
      if (parameters == null) {
         keys.add("key_video_encoder_mode");
         keys.add("key_video_decoder_mode");
         keys.add("key_video_supported_hw_decoder");
         keys.add("key_video_supported_hw_encoder");
         keys.add("key_video_mute_local_stream");
         keys.add("key_video_quality");
         keys.add("key_video_crop_before_send");
         keys.add("key_video_rotate_before_rending");
         keys.add("key_video_default_front_camera");
         keys.add("key_video_fps_reported");
         keys.add("key_audio_call_proximity");
         keys.add("key_audio_mute_local_stream");
         keys.add("key_audio_effect_acoustic_echo_canceler");
         keys.add("key_audio_effect_automatic_gain_control");
         keys.add("key_audio_effect_noise_suppressor");
         keys.add("key_session_multi_mode_user_role");
         keys.add("key_session_multi_mode");
         keys.add("key_server_audio_record");
         keys.add("key_server_video_record");
         keys.add("key_device_default_rotation");
         keys.add("key_device_rotation_fixed_offset");
      } else {
         keys.addAll(parameters.keys());
      }

      for (String key : (List<String>) keys) {
         if (this.getParameter(key) != null) {
            result.setObject(key, this.getParameter(key));
         }
      }

      return result;
   }

   @Override
   public final synchronized int getRole() {
      return this.sessionRole;
   }

   @Override
   public final synchronized int getRtcMode() {
      return this.config.rtc_type;
   }

   @Override
   public final synchronized RtcStatistic getStatistic() {
      return this.status.get() == 1 ? this.statistic : null;
   }

   @Override
   public final synchronized SurfaceView getSurfaceRender(long uid) {
      OrcTrace.info("RtcEngine_Java", "getSurfaceRender: " + uid);
      RemoteUser user = (RemoteUser) this.remoteUsers.get(uid);
      return user != null ? user.renderView : null;
   }

   @Override
   public final synchronized boolean hasMultipleCameras() {
      return Camera.getNumberOfCameras() > 1;
   }

   @Override
   public final synchronized boolean isLocalRecording() {
      return this.localRecorder != null && this.localRecorder.isRecording();
   }

   @Override
   public final synchronized boolean joinChannel(RtcConfig config) {
      int qualityResolution = 6;
      OrcTrace.info("RtcEngine_Java", "joinChannel");
      // A null config throws before status is touched.
      EngineUtils.requireNonNullWithMessage(config, "join channel error [config is null]");
      boolean joined;
      if (!this.status.compareAndSet(1, 2)) {
         OrcTrace.error("RtcEngine_Java", "joinChannel error (status not stop)");
         joined = false;
      } else {
         try {
         // rtc_type 1 is the audio mode and 2 the video mode, the values switchToAudioMode and
         // switchToVideoMode set.
         if (config.rtc_type != 2 && config.rtc_type != 1) {
            throw new IllegalArgumentException("RtcConfig invalid [rtc_type]");
         }

         if (config.user_id <= 0L) {
            throw new IllegalArgumentException("RtcConfig invalid [id]");
         }

         if (config.turn == null || config.turn.size() == 0) {
            throw new IllegalArgumentException("RtcConfig invalid [turn]");
         }

         if (config.channel == 0L) {
            throw new IllegalArgumentException("RtcConfig invalid [channel]");
         }

         if (config.user_type != 201 && config.user_type != 101 && config.user_type != 1 && config.user_type != 0
               && config.user_type != 2 && config.user_type != 3) {
            throw new IllegalArgumentException("RtcConfig invalid [user_type]");
         }

         if (config.encrypt_token == null) {
            throw new IllegalArgumentException("RtcConfig invalid [encrypt_token]");
         }

         if (config.encrypt_type != 1 && config.encrypt_type != 2 && config.encrypt_type != 0) {
            throw new IllegalArgumentException("RtcConfig invalid [encrypt_type]");
         }
         } catch (IllegalArgumentException e) {
            this.status.set(1);
            throw e;
         }

         OrcTrace.info("Config", "type:" + config.rtc_type + ", user_id:" + config.user_id + ", user_type:" + (int) config.user_type + ", remote_user_type:" + (int) config.peer_user_type);
         OrcTrace.info("Config", "channel:" + config.channel);
         OrcTrace.info("Config", "encrypt_type:" + config.encrypt_type + ", token:*********************");
         StringBuilder netBuilder = new StringBuilder("net optional = {");
         if (config.net_optional_param == null) {
            netBuilder.append("null");
         } else {
            netBuilder.append("rtt_2g:");
            if (config.net_optional_param.rtt_2g == null) {
               netBuilder.append("[null]");
            } else {
               netBuilder.append("[min:").append(config.net_optional_param.rtt_2g.min);
               netBuilder.append(", max:").append(config.net_optional_param.rtt_2g.max).append("]");
            }

            netBuilder.append(", rtt_3g:");
            if (config.net_optional_param.rtt_3g == null) {
               netBuilder.append("[null]");
            } else {
               netBuilder.append("[min:").append(config.net_optional_param.rtt_3g.min);
               netBuilder.append(", max:").append(config.net_optional_param.rtt_3g.max).append("]");
            }

            netBuilder.append(", rtt_4g:");
            if (config.net_optional_param.rtt_4g == null) {
               netBuilder.append("[null]");
            } else {
               netBuilder.append("[min:").append(config.net_optional_param.rtt_4g.min);
               netBuilder.append(", max:").append(config.net_optional_param.rtt_4g.max).append("]");
            }

            netBuilder.append(", rtt_wifi:");
            if (config.net_optional_param.rtt_wifi == null) {
               netBuilder.append("[null]");
            } else {
               netBuilder.append("[min:").append(config.net_optional_param.rtt_wifi.min);
               netBuilder.append(", max:").append(config.net_optional_param.rtt_wifi.max).append("]");
            }

            netBuilder.append(", p2p:");
            if (config.net_optional_param.p2p == null) {
               netBuilder.append("[null]");
            } else {
               netBuilder.append(config.net_optional_param.p2p.enable);
            }

            netBuilder.append(", dTunnel:");
            if (config.net_optional_param.dTunnel == null) {
               netBuilder.append("[null]");
            } else {
               netBuilder.append(config.net_optional_param.dTunnel.enable);
            }

            netBuilder.append(", other:");
            if (config.net_optional_param.threshold == null) {
               netBuilder.append("[null]");
            } else {
               netBuilder.append("[bandwidth:").append(config.net_optional_param.threshold.bandwidth_threshold);
               netBuilder.append(", packet loss:").append(config.net_optional_param.threshold.packet_loss_threshold);
               netBuilder.append("]");
            }
         }

         OrcTrace.info("Config", netBuilder.append("}").toString());
         StringBuilder audioBuilder = new StringBuilder("audio_optional = {");
         if (config.audio_optional_param == null) {
            audioBuilder.append("null");
         } else {
            audioBuilder.append("2g:");
            if (config.audio_optional_param.bitrate_2g == null) {
               audioBuilder.append("[null]");
            } else {
               audioBuilder.append("[v:").append(config.audio_optional_param.bitrate_2g.value);
               audioBuilder.append(", op:").append(config.audio_optional_param.bitrate_2g.operation);
               audioBuilder.append("]");
            }

            audioBuilder.append(", 3g:");
            if (config.audio_optional_param.bitrate_3g == null) {
               audioBuilder.append("[null]");
            } else {
               audioBuilder.append("[v:").append(config.audio_optional_param.bitrate_3g.value);
               audioBuilder.append(", op:").append(config.audio_optional_param.bitrate_3g.operation);
               audioBuilder.append("]");
            }

            audioBuilder.append(", 4g:");
            if (config.audio_optional_param.bitrate_4g == null) {
               audioBuilder.append("[null]");
            } else {
               audioBuilder.append("[v:").append(config.audio_optional_param.bitrate_4g.value);
               audioBuilder.append(", op:").append(config.audio_optional_param.bitrate_4g.operation);
               audioBuilder.append("]");
            }

            audioBuilder.append(", wifi:");
            if (config.audio_optional_param.bitrate_wifi == null) {
               audioBuilder.append("[null]");
            } else {
               audioBuilder.append("[v:").append(config.audio_optional_param.bitrate_wifi.value);
               audioBuilder.append(", op:").append(config.audio_optional_param.bitrate_wifi.operation);
               audioBuilder.append("]");
            }

            audioBuilder.append(", weight:");
            if (config.audio_optional_param.weight == null) {
               audioBuilder.append("[null]");
            } else {
               audioBuilder.append("[up:").append(config.audio_optional_param.weight.up);
               audioBuilder.append(", down:").append(config.audio_optional_param.weight.down);
               audioBuilder.append("]");
            }
         }

         OrcTrace.info("Config", audioBuilder.append("}").toString());
         StringBuilder videoBuilder = new StringBuilder("video_optional = {");
         if (config.video_optional_param == null) {
            videoBuilder.append("null");
         } else {
            videoBuilder.append("cellular:");
            if (config.video_optional_param.bitrateCellular == null) {
               videoBuilder.append("[null]");
            } else {
               videoBuilder.append("[v:").append(config.video_optional_param.bitrateCellular.value);
               videoBuilder.append(", op:").append(config.video_optional_param.bitrateCellular.operation);
               videoBuilder.append("]");
            }

            videoBuilder.append(", wifi:");
            if (config.video_optional_param.bitrateWifi == null) {
               videoBuilder.append("[null]");
            } else {
               videoBuilder.append("[v:").append(config.video_optional_param.bitrateWifi.value);
               videoBuilder.append(", op:").append(config.video_optional_param.bitrateWifi.operation);
               videoBuilder.append("]");
            }

            videoBuilder.append(", ethernet:");
            if (config.video_optional_param.bitrateEthernet == null) {
               videoBuilder.append("[null]");
            } else {
               videoBuilder.append("[v:").append(config.video_optional_param.bitrateEthernet.value);
               videoBuilder.append(", op:").append(config.video_optional_param.bitrateEthernet.operation);
               videoBuilder.append("]");
            }
         }

         OrcTrace.info("Config", videoBuilder.append("}").toString());
         // Stored before buildNetConfig and the codec manager read it.
         this.config = config;
         // Cropping is forced off in multi mode, whatever the parameter says.
         if (this.multiMode) {
            this.videoCropBeforeSend = false;
         }

         CodecConfigManager.getInstance().init(this.context, config.net_optional_param, config.audio_optional_param, config.video_optional_param);
         AudioRouteController controller = this.speakerController;
         controller.proximityEnabled = this.audioCallProximity;
         controller.callback = null;
         this.speakerController.rtcType = config.rtc_type;
         this.videoEngine.setCropEnabled(this.videoCropBeforeSend);
         this.videoEngine.setRotateEnabled(this.videoRotateBeforeRendering);
         this.videoEngine.setOrientation(EngineUtils.rotationToDegrees(this.deviceDefaultRotation));
         int audioParam;
         // The audio parameter is a fixed value for each CPU level.
         switch (CpuUtil.getLevel()) {
         case 1:
            audioParam = Integer.parseInt("25");
            break;
         case 2:
            audioParam = Integer.parseInt("52");
            break;
         default:
            audioParam = Integer.parseInt("4526");
            break;
         }

         this.audioParameter = audioParam;
         this.videoParameter = 5;
         int resolution;
         // In multi mode the encode index is 1 on CPU levels 1 and 2 and 4 otherwise; the decode
         // resolution is fixed at 11.
         if (this.multiMode) {
            int encodeResolution;
            switch (CpuUtil.getLevel()) {
            case 1:
            case 2:
               encodeResolution = 1;
               break;
            default:
               encodeResolution = 4;
               break;
            }

            this.videoEncodeResolution = encodeResolution;
            resolution = 11;
         } else {
            Context appContext = this.context;
            int encodeResolution;
            // Example: CPU level 7, hardware encoding not forced, device level 10 and H264
            // hardware encoding supported give index 10. Any other device level gives 6.
            switch (CpuUtil.getLevel()) {
            case 1:
               encodeResolution = 1;
               break;
            case 2:
            case 3:
            case 4:
            case 5:
               encodeResolution = 4;
               break;
            case 6:
               encodeResolution = 6;
               break;
            case 7:
            case 8:
            case 9:
            case 10: {
               boolean hwEncoderUsable;
               if (!EngineUtils.hwEncoderForced.get()) {
                  int deviceLevel = EngineUtils.getDeviceLevel(appContext.getApplicationContext());
                  if (deviceLevel != 20 && deviceLevel != 10) {
                     hwEncoderUsable = false;
                  } else {
                     hwEncoderUsable = VideoCodecHelper.isH264HwEncoderSupported();
                  }
               } else {
                  VideoCodecHelper.enableH264HwEncoder();
                  hwEncoderUsable = VideoCodecHelper.isH264HwEncoderSupported();
               }

               if (hwEncoderUsable) {
                  encodeResolution = 10;
                  break;
               }

               encodeResolution = 6;
               break;
            }
            default:
               encodeResolution = 6;
               break;
            }

            int deviceLevel = EngineUtils.getDeviceLevel(appContext.getApplicationContext());
            // Any index above 6 also needs device level 10 or 20, whichever branch chose it.
            if (encodeResolution > 6 && deviceLevel != 10 && deviceLevel != 20) {
               encodeResolution = 6;
            }

            this.videoEncodeResolution = encodeResolution;
            // The decode resolution rises with CPU level: 3 for level 1, 4 for levels 2 and 3, 5
            // for levels 4 and 5, and 6 for the rest.
            switch (CpuUtil.getLevel()) {
            case 1:
               resolution = 3;
               break;
            case 2:
            case 3:
               resolution = 4;
               break;
            case 4:
            case 5:
               resolution = 5;
               break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
               resolution = 6;
               break;
            default:
               resolution = 6;
               break;
            }
         }

         this.videoResolution = resolution;
         int quality = this.videoQuality;
         int currentResolution = this.videoEncodeResolution;
         // an explicit video quality overrides the device based encode resolution
         switch (quality) {
         // Quality 4 keeps the 6 set at the top of the method; 0 and unknown values keep the
         // device-based index. Example: quality 0 with device index 10 and decode 6 gives
         // videoResolution max(6, 10) = 10.
         case 1:
            qualityResolution = 1;
            break;
         case 2:
            qualityResolution = 4;
            break;
         case 3:
            qualityResolution = 5;
            break;
         case 4:
            break;
         case 5:
            qualityResolution = 10;
            break;
         default:
            qualityResolution = currentResolution;
            break;
         }

         this.videoEncodeResolution = qualityResolution;
         this.videoResolution = Math.max(this.videoResolution, this.videoEncodeResolution);
         // A fresh statistic for each join, so getStatistic never mixes two calls.
         this.statistic = new RtcStatistic();
         net_config netConfig = this.buildNetConfig();
         joined = this.netEngine.join(netConfig);
         if (joined) {
            this.status.set(3);
         } else {
            this.status.set(1);
         }

         if (joined) {
            this.signalingSender.start();
            CodecConfigManager.getInstance().registerListener(this, true);
            NetworkMonitor monitor = NetworkMonitor.instance;
            OrcTrace.info("NetworkMonitor", "Start network monitoring");
            monitor.setMonitoring(true);
            WindowOrientationListener listener = this.orientationListener;
            synchronized (listener.lock) {
               if (listener.sensor == null) {
                  OrcTrace.error("WindowOrientationListener", "Cannot detect sensors. Not enabled");
               } else if (!listener.enabled) {
                  listener.sensorListener.reset();
                  listener.sensorManager.registerListener(listener.sensorListener, listener.sensor, listener.sensorRate, listener.sensorHandler);
                  listener.enabled = true;
               }
            }
         }

         OrcTrace.info("RtcEngine_Java", new StringBuilder("joinChannel (").append(joined ? "OK" : "Failed").append(")").toString());
      }

      return joined;
   }

   @Override
   public final synchronized void leaveChannel() {
      int minFreeze = Integer.MAX_VALUE;
      OrcTrace.info("RtcEngine_Java", "leaveChannel start");
      if (!this.status.compareAndSet(3, 4)) {
         OrcTrace.error("RtcEngine_Java", "leaveChannel error (status not running)");
      } else {
         // Cleared first, so media packets and sync notifications during teardown are dropped.
         this.callEstablished = false;
         this.stopVideoSend();
         this.stopVoiceSend();
         this.stopVideoRendering(-1L);
         this.stopVideoReceive(-1L);
         this.deleteVideoChannel(-1L);
         this.stopVoicePlayout(-1L);
         this.stopVoiceReceiving(-1L);
         // deleteVoiceChannel fills voEStatRXMap, and it has to run before remoteUsers.clear
         // empties the list it walks.
         this.deleteVoiceChannel(-1L);
         this.remoteUsers.clear();
         this.pendingUsers.clear();
         if (this.isLocalRecording()) {
            this.stopLocalRecording();
         }

         this.speakerController.deactivate();
         this.signalingSender.stop();
         CodecConfigManager.getInstance().registerListener(this, false);
         NetworkMonitor monitor = NetworkMonitor.instance;
         OrcTrace.info("NetworkMonitor", "Stop network monitoring");
         monitor.setMonitoring(false);
         WindowOrientationListener listener = this.orientationListener;
         synchronized (listener.lock) {
            if (listener.sensor == null) {
               OrcTrace.error("WindowOrientationListener", "Cannot detect sensors. Invalid disable");
            } else if (listener.enabled) {
               listener.sensorManager.unregisterListener(listener.sensorListener);
               listener.enabled = false;
            }
         }

         VoiceEngine voice = this.voiceEngine;
         int[] sendStats;
         if (voice.nativeEngine.acquireRef(false)) {
            sendStats = new int[2];
            if (!voice.nativeEngine.getSendChannelStatistics(sendStats)) {
               sendStats = null;
            }
         } else {
            sendStats = null;
         }

         voice.nativeEngine.releaseRef();
         int out = Integer.MAX_VALUE;
         int gap = Integer.MAX_VALUE;
         // report the receive statistics of the channel with the least freeze
         for (RtcStatistic.VoEStatRX rx : (Collection<RtcStatistic.VoEStatRX>) this.statistic.voEStatRXMap.values()) {
            if (rx.freeze < minFreeze) {
               gap = rx.gap;
               out = rx.out;
               minFreeze = rx.freeze;
            }
         }

         // Traffic totals are read before leave; a null result records zero RX and TX.
         long[] traffic = this.netEngine.getTrafficStats(minFreeze, gap, out);
         this.netEngine.leave();
         if (traffic != null) {
            this.statistic.trafficStat.RX = traffic[0];
            this.statistic.trafficStat.TX = traffic[1];
         } else {
            this.statistic.trafficStat.RX = 0L;
            this.statistic.trafficStat.TX = 0L;
         }

         if (sendStats != null) {
            this.statistic.voEStatTX.record = sendStats[0];
            this.statistic.voEStatTX.receive = sendStats[1];
         } else {
            this.statistic.voEStatTX.record = 0;
            this.statistic.voEStatTX.receive = 0;
         }

         this.status.set(1);
         OrcTrace.info("RtcEngine_Java", "leaveChannel done");
         OrcTrace.info("RtcEngine_Java", this.statistic.toString());
      }
   }

   @Override
   public final synchronized boolean localAudioStreamMuted() {
      VoiceEngine voice = this.voiceEngine;
      boolean muted = voice.nativeEngine.acquireRef(false) ? voice.nativeEngine.isMute() : false;
      voice.nativeEngine.releaseRef();
      return muted;
   }

   @Override
   public final synchronized boolean localVideoStreamMuted() {
      return this.localVideoMuted;
   }

   @Override
   public final synchronized boolean muteLocalAudioStream(boolean mute) {
      boolean result;
      if (this.isAudience()) {
         OrcTrace.info("RtcEngine_Java", "audience unsupported muteAudioStream");
         result = false;
      } else {
         this.voiceEngine.setMute(mute);
         this.localAudioMuted = mute;
         if (this.callEstablished) {
            this.sendSyncNotify(SignalingSender.SyncType.SYNC_AUDIO_MUTE, -1L);
         }

         result = true;
      }

      return result;
   }

   @Override
   public final synchronized boolean muteLocalVideoStream(boolean mute) {
      OrcTrace.info("RtcEngine_Java", "muteLocalVideoStream: " + mute);
      boolean result;
      if (this.isAudience()) {
         OrcTrace.info("RtcEngine_Java", "audience, unsupported muteVideoStream");
         result = false;
      } else {
         this.localVideoMuted = mute;
         if (this.callEstablished) {
            if (mute) {
               this.videoEngine.muteLocalVideo();
            } else {
               this.videoEngine.unmuteLocalVideo();
            }

            this.sendSyncNotify(SignalingSender.SyncType.SYNC_VIDEO_CAMERA, -1L);
         }

         result = true;
      }

      return result;
   }

   @Override
   public final synchronized void muteRemoteAudioStream(long uid, boolean mute) {
      if (mute) {
         if (!this.remoteAudioStreamMuted(uid)) {
            this.stopVoicePlayout(uid);
         }
      } else if (this.remoteAudioStreamMuted(uid)) {
         this.startVoicePlayout(uid);
      }
   }

   @Override
   public final synchronized boolean muteRemoteVideoStream(long uid, boolean mute) {
      OrcTrace.info("RtcEngine_Java", "muteRemoteVideoStream: " + uid + "#" + mute);
      if (mute) {
         if (!this.remoteVideoStreamMuted(uid)) {
            this.stopVideoReceive(uid);
         }
      } else if (this.remoteVideoStreamMuted(uid)) {
         this.startVideoReceive(uid);
      }

      return true;
   }

   @Override
   public final synchronized boolean remoteAudioStreamMuted(long uid) {
      VoiceEngine voice = this.voiceEngine;
      boolean muted = voice.nativeEngine.acquireRef(false) ? !voice.nativeEngine.playing(uid) : true;
      voice.nativeEngine.releaseRef();
      return muted;
   }

   @Override
   public final synchronized boolean remoteVideoStreamMuted(long uid) {
      return !this.videoEngine.renderer.isRendering(uid);
   }

   @Override
   public final synchronized void setParameters(RtcParameters parameters) {
      EngineUtils.checkArgumentWithMessage(parameters != null, "RtcParameters is null");
      Set keySet = parameters.keys();
      if (keySet.size() != 0) {
         String[] keys = new String[keySet.size()];
         Object[] values = new Object[keySet.size()];
         Iterator iterator = keySet.iterator();
         int count = 0;
         while (iterator.hasNext()) {
            values[count] = parameters.getObject(keys[count] = (String) iterator.next());
            count++;
         }

         if (this.status.get() == 3) {
            for (String key : keys) {
               if (!RtcParameters.supportRuntime(key)) {
                  throw new IllegalArgumentException("Rtc Engine is running, param unsupported runtime");
               }
            }
         }

         for (int index = 0; index < keys.length; index++) {
            String key = keys[index];
            Object value = values[index];
            OrcTrace.info("RtcEngine_Java", "set parameter: [" + key.toUpperCase() + ", " + value + "]");
            if (value == null) {
               OrcTrace.info("RtcEngine_Java", "ignore parameter: [" + key.toUpperCase() + "]");
            } else {
               switch (key) {
               case "key_video_encoder_mode":
                  switch ((String) value) {
                  case "media_codec_auto":
                     // hwEncoderForced is what getParameter and joinChannel read to tell forced
                     // hardware from auto.
                     EngineUtils.hwEncoderForced.set(false);
                     EngineUtils.setH264HwEncoderEnabled(true);
                     break;
                  case "media_codec_software":
                     EngineUtils.hwEncoderForced.set(false);
                     EngineUtils.setH264HwEncoderEnabled(false);
                     break;
                  case "media_codec_hardware":
                     EngineUtils.hwEncoderForced.set(true);
                     EngineUtils.setH264HwEncoderEnabled(true);
                     break;
                  default:
                     break;
                  }

                  if (this.status.get() == 3) {
                     this.videoEngine.onCodecModeChanged(true);
                  }
                  break;
               case "key_video_decoder_mode":
                  switch ((String) value) {
                  case "media_codec_auto":
                     // initialized is the forced-hardware decoder flag read by getDecoderMode.
                     EngineUtils.initialized.set(false);
                     EngineUtils.setH264HwDecoderEnabled(true);
                     break;
                  case "media_codec_software":
                     EngineUtils.initialized.set(false);
                     EngineUtils.setH264HwDecoderEnabled(false);
                     break;
                  case "media_codec_hardware":
                     EngineUtils.initialized.set(true);
                     EngineUtils.setH264HwDecoderEnabled(true);
                     break;
                  default:
                     break;
                  }

                  if (this.status.get() == 3) {
                     this.videoEngine.onCodecModeChanged(false);
                  }
                  break;
               case "key_server_audio_record":
                  this.serverAudioRecord = (Boolean) value;
                  break;
               case "key_server_video_record":
                  this.serverVideoRecord = (Boolean) value;
                  break;
               case "key_audio_call_proximity":
                  this.audioCallProximity = (Boolean) value;
                  break;
               case "key_video_quality":
                  this.videoQuality = (Integer) value;
                  break;
               case "key_video_crop_before_send":
                  this.videoCropBeforeSend = (Boolean) value;
                  if (this.status.get() == 3) {
                     this.videoEngine.setCropEnabled(this.videoCropBeforeSend);
                  }
                  break;
               case "key_video_rotate_before_rending":
                  this.videoRotateBeforeRendering = (Boolean) value;
                  if (this.status.get() == 3) {
                     this.videoEngine.setRotateEnabled(this.videoRotateBeforeRendering);
                  }
                  break;
               case "key_video_default_front_camera":
                  this.defaultFrontCamera = (Boolean) value;
                  break;
               case "key_audio_mute_local_stream":
                  this.localAudioMuted = (Boolean) value;
                  break;
               case "key_video_mute_local_stream":
                  this.localVideoMuted = (Boolean) value;
                  break;
               case "key_session_multi_mode_user_role":
                  this.sessionRole = (Integer) value;
                  break;
               case "key_session_multi_mode":
                  // Takes effect at the next joinChannel, where multi mode changes cropping,
                  // resolutions and the net config.
                  this.multiMode = (Boolean) value;
                  break;
               case "key_video_fps_reported":
                  this.videoFpsReported = (Boolean) value;
                  break;
               case "key_video_max_bitrate":
                  CodecConfigManager.getInstance().setVideoMaxBitrate(((Integer) value).intValue());
                  break;
               case "key_audio_effect_acoustic_echo_canceler":
                  switch ((String) value) {
                  case "audio_effect_mode_disable":
                     AudioRouteController.aecmEnabledFlag.set(false);
                     // continue moves on to the next key, the same as break would.
                     continue;
                  case "audio_effect_mode_platform_builtin_priority":
                     AudioRouteController.aecmEnabledFlag.set(true);
                     AudioRouteController.aecPlatformPriority.set(true);
                     continue;
                  case "audio_effect_mode_sdk_builtin_priority":
                     AudioRouteController.aecmEnabledFlag.set(true);
                     AudioRouteController.aecPlatformPriority.set(false);
                     continue;
                  default:
                     continue;
                  }
               case "key_audio_effect_automatic_gain_control":
                  switch ((String) value) {
                  case "audio_effect_mode_disable":
                     AudioRouteController.agcEnabledFlag.set(false);
                     continue;
                  case "audio_effect_mode_platform_builtin_priority":
                     AudioRouteController.agcEnabledFlag.set(true);
                     AudioRouteController.agcPlatformPriority.set(true);
                     continue;
                  case "audio_effect_mode_sdk_builtin_priority":
                     AudioRouteController.agcEnabledFlag.set(true);
                     AudioRouteController.agcPlatformPriority.set(false);
                     continue;
                  default:
                     continue;
                  }
               case "key_audio_effect_noise_suppressor":
                  switch ((String) value) {
                  case "audio_effect_mode_disable":
                     AudioRouteController.nsEnabledFlag.set(false);
                     continue;
                  case "audio_effect_mode_platform_builtin_priority":
                     AudioRouteController.nsEnabledFlag.set(true);
                     AudioRouteController.nsPlatformPriority.set(true);
                     continue;
                  case "audio_effect_mode_sdk_builtin_priority":
                     AudioRouteController.nsEnabledFlag.set(true);
                     AudioRouteController.nsPlatformPriority.set(false);
                     continue;
                  default:
                     continue;
                  }
               case "key_device_default_rotation":
                  this.deviceDefaultRotation = (Integer) value;
                  break;
               case "key_device_rotation_fixed_offset":
                  this.deviceRotationFixedOffset = (Integer) value;
                  break;
               default:
                  OrcTrace.error("RtcEngine_Java", "Set Parameter [" + key.toUpperCase() + "] unsupported!");
                  break;
               }
            }
         }
      }
   }

   @Override
   public final synchronized boolean setRole(int role) {
      boolean result = false;
      OrcTrace.info("RtcEngine_Java", "setRole " + role);
      if (this.config == null) {
         OrcTrace.info("RtcEngine_Java", "setRole config is null");
      } else if (!this.multiMode) {
         OrcTrace.info("RtcEngine_Java", "role only supported multi mode");
      } else if (role == this.sessionRole) {
         result = true;
      } else {
         this.sessionRole = role;
         if (this.callEstablished) {
            if (this.sessionRole == 1) {
               if (this.isLocalRecording()) {
                  this.stopLocalRecording();
               }

               this.stopVideoSend();
               this.stopVoiceSend();
            } else {
               if (!this.startVoiceSend()) {
                  this.handler.post(new VoiceSendRoleFailTask(this));
               }

               if (this.config.rtc_type == 2 && !this.startVideoSend()) {
                  this.handler.post(new VideoSendRoleFailTask(this));
               }
            }
         }

         result = true;
      }

      return result;
   }

   @Override
   public final synchronized void setSpeaker(boolean enable) {
      this.speakerController.setSpeakerOn(enable);
   }

   @Override
   public final synchronized boolean speakerEnabled() {
      return this.speakerController.isSpeakerOn();
   }

   @Override
   public final synchronized boolean startLocalRecording() {
      boolean started = false;
      OrcTrace.info("RtcEngine_Java", "startLocalRecording");
      if (this.isAudience()) {
         OrcTrace.info("RtcEngine_Java", "audience unsupported recorder");
      } else {
         if (this.localRecorder != null) {
            if (EngineUtils.hasWriteStoragePermission(this.context)) {
               if (this.context.getExternalFilesDir("record") != null) {
                  File externalFilesDir = this.context.getExternalFilesDir("record");
                  String basePath = null;
                  if (externalFilesDir != null) {
                     basePath = externalFilesDir.getAbsolutePath();
                  }

                  if (!TextUtils.isEmpty(basePath)) {
                     String path = basePath + "/" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
                     File dir = new File(path);
                     // An existing path of that name is deleted first. delete leaves a non-empty
                     // directory in place, and then mkdirs returns false, so recording does not
                     // start.
                     if (dir.exists()) {
                        dir.delete();
                     }

                     if (dir.mkdirs()) {
                        this.recordDir = dir.getAbsolutePath();
                        started = this.localRecorder.start(this.recordDir);
                     }
                  }
               } else {
                  OrcTrace.error("RtcEngine_Java", "start recorder error -> external files dir ");
               }
            } else {
               OrcTrace.error("RtcEngine_Java", "start recorder error -> no permission");
            }
         } else {
            OrcTrace.error("RtcEngine_Java", "start recorder error -> rec is null");
         }

         if (started) {
            this.sendSyncNotify(SignalingSender.SyncType.SYNC_RECORD, -1L);
         }
      }

      return started;
   }

   @Override
   public final synchronized void stopLocalRecording() {
      OrcTrace.info("RtcEngine_Java", "stopLocalRecording");
      this.stopRecorderImpl(0);
   }

   @Override
   public final synchronized void switchCamera() {
      OrcTrace.info("RtcEngine_Java", "switchCamera");
      this.videoEngine.capture.switchCamera();
   }

   @Override
   public final synchronized void switchRender(long firstUid, long secondUid) {
      OrcTrace.error("RtcEngine_Java", "switchRender start");
      if (this.isAudience() && (this.config.user_id == firstUid || this.config.user_id == secondUid)) {
         OrcTrace.error("RtcEngine_Java", "switchRender error (AUDIENCE)");
      } else if (this.config.rtc_type == 2) {
         if (this.remoteUsers.containsKey(firstUid) && this.remoteUsers.containsKey(secondUid)) {
            this.videoEngine.setRender(firstUid, null);
            this.videoEngine.setRender(secondUid, null);
            RemoteUser first = (RemoteUser) this.remoteUsers.get(firstUid);
            RemoteUser second = (RemoteUser) this.remoteUsers.get(secondUid);
            SurfaceView view = first.renderView;
            first.renderView = second.renderView;
            second.renderView = view;
            this.remoteUsers.put(firstUid, first);
            this.remoteUsers.put(secondUid, second);
            this.videoEngine.setRender(firstUid, first.renderView);
            this.videoEngine.setRender(secondUid, second.renderView);
            OrcTrace.error("RtcEngine_Java", "switchRender done");
         }
      } else {
         OrcTrace.error("RtcEngine_Java", "switchRender error (voe not running)");
      }
   }

   @Override
   public final synchronized boolean switchToAudioMode() {
      boolean switched = false;
      OrcTrace.info("RtcEngine_Java", "switchToAudioMode");
      if (this.multiMode) {
         OrcTrace.info("RtcEngine_Java", "the channel is multi, unsupported switch mode");
      } else if (this.isAudience()) {
         OrcTrace.info("RtcEngine_Java", "audience unsupported switch mode");
      } else {
         this.config.rtc_type = 1;
         this.speakerController.rtcType = this.config.rtc_type;
         this.stopVideoSend();
         this.stopVideoReceive(-1L);
         this.netEngine.setRtcType(this.config.rtc_type);
         this.sendSyncNotify(SignalingSender.SyncType.SYNC_MODE, -1L);
         switched = true;
      }

      return switched;
   }

   @Override
   public final synchronized boolean switchToVideoMode() {
      boolean switched = false;
      OrcTrace.info("RtcEngine_Java", "switchToVideoMode");
      if (this.multiMode) {
         OrcTrace.info("RtcEngine_Java", "the channel is multi, unsupported switch mode");
      } else if (this.isAudience()) {
         OrcTrace.info("RtcEngine_Java", "audience unsupported switch mode");
      } else {
         this.config.rtc_type = 2;
         this.speakerController.rtcType = this.config.rtc_type;
         AudioRouteController controller = this.speakerController;
         if (!controller.isHeadsetConnected() && !controller.speakerOn) {
            controller.setSpeakerOn(true);
         }

         this.startVideoSend();
         this.startVideoReceive(-1L);
         this.netEngine.setRtcType(this.config.rtc_type);
         this.sendSyncNotify(SignalingSender.SyncType.SYNC_MODE, -1L);
         switched = true;
      }

      return switched;
   }

   @Override
   public final synchronized boolean takeSnapshot(long uid) {
      OrcTrace.info("RtcEngine_Java", "takeSnapshot");
      VideoEngine engine = this.videoEngine;
      return uid == engine.localUid ? engine.capture.prepareSnapshot() : engine.renderer.snapshotRemote(uid);
   }

   /**
    * Checks its arguments and requires SDK 14, then loads the native libraries and opens the trace
    * file under logPath. Next it resets the parameter defaults and shared codec and audio-effect
    * flags. It creates and initializes the engines, throwing if net or voice setup fails, and
    * finally sets up signaling, recording, network listening, wake locks, audio routing and
    * orientation.
    */
   public RtcEngine(Context context, IRtcEventHandler eventHandler, String logPath) {
      EngineUtils.requireNonNullWithMessage((Object) context, (Object) "create rtc engine error [context is null]");
      EngineUtils.requireNonNullWithMessage(eventHandler, "create rtc engine error [callback is null]");
      EngineUtils.requireNonNullWithMessage(logPath, "create rtc engine error [log dir is null]");
      if (!EngineUtils.isSdkAtLeast(14)) {
         throw new IllegalStateException(String.valueOf("Rtc require sdk level 14!"));
      }

      this.loadLibraries();
      EngineUtils.cachedMemory = SystemClock.elapsedRealtime();
      this.context = context.getApplicationContext();
      // Main-looper handler on which posted callback tasks run.
      this.handler = new Handler(Looper.getMainLooper());
      this.eventHandler = eventHandler;
      this.logPath = logPath;
      OrcTrace.create();
      OrcTrace.setTraceFilter(OrcTrace.TraceLevel.kTraceInfo.level);
      // An empty log path is allowed; tracing then has no file.
      if (!TextUtils.isEmpty(this.logPath)) {
         File logDir = new File(this.logPath);
         if (!logDir.exists()) {
            logDir.mkdirs();
         }

         OrcTrace.setTraceFile(new File(this.logPath, "nrtc_engine.log").getAbsolutePath(), false);
      }

      this.checkPermissions();
      OrcTrace.info("RtcEngine_Java", "SDK:ver:" + this.versionName() + "." + this.versionCode() + ",rev:" + this.buildRevision() + ",branch:" + this.buildBranch() + ",date:" + this.buildDate() + ",server:" + this.serverEnv() + ",host:" + this.buildHost() + ",type:" + this.buildType());
      this.logHostInfo();
      this.serverAudioRecord = false;
      this.serverVideoRecord = false;
      this.audioCallProximity = true;
      this.videoCropBeforeSend = true;
      this.videoRotateBeforeRendering = true;
      this.defaultFrontCamera = true;
      this.videoQuality = 0;
      this.sessionRole = 1;
      this.multiMode = false;
      this.videoFpsReported = false;
      this.deviceDefaultRotation = 0;
      this.deviceRotationFixedOffset = 0;
      this.localVideoMuted = false;
      this.localAudioMuted = false;
      this.otherScreenResolution = null;
      this.callEstablished = false;
      this.remoteUsers = new ConcurrentHashMap<>();
      // New instances replace the shared flags, so each engine starts from these defaults whatever
      // an earlier engine set.
      AudioRouteController.aecmEnabledFlag = new AtomicBoolean(true);
      AudioRouteController.nsEnabledFlag = new AtomicBoolean(true);
      AudioRouteController.agcEnabledFlag = new AtomicBoolean(true);
      AudioRouteController.aecPlatformPriority = new AtomicBoolean(true);
      AudioRouteController.nsPlatformPriority = new AtomicBoolean(true);
      AudioRouteController.agcPlatformPriority = new AtomicBoolean(true);
      EngineUtils.initialized = new AtomicBoolean(false);
      EngineUtils.hwEncoderForced = new AtomicBoolean(false);
      VideoCodecHelper.enableH264HwDecoder();
      VideoCodecHelper.enableH264HwEncoder();
      this.netEngine = new NetEngine(this);
      this.voiceEngine = new VoiceEngine(this.context, this, this);
      this.videoEngine = new VideoEngine(this.context, this, this);
      // A failed net init throws, and construction stops here.
      if (!EngineUtils.logCallResult(this.netEngine.init(), "RtcEngine_Java", "net#init")) {
         throw new RuntimeException("net engine init error");
      }

      VoiceEngine voice = this.voiceEngine;
      // The voice engine counts as created only if the native engine is acquired and its init
      // returns 0.
      boolean voiceCreated = voice.nativeEngine.acquireRef(true);
      if (voiceCreated) {
         if (voice.nativeEngine.init(true, true, true, voice.audioParams.source, voice.audioParams.mode, voice.audioParams.flags) == 0) {
            voiceCreated = true;
         } else {
            voiceCreated = false;
         }
      }

      if (!EngineUtils.logCallResult(voiceCreated, "RtcEngine_Java", "voe#create")) {
         throw new RuntimeException("voe create error");
      }

      if (this.videoEngine != null) {
         EngineUtils.logCallResult(true, "RtcEngine_Java", "vie#create");
      }

      this.signalingSender = new SignalingSender(this);
      this.localRecorder = new LocalRecorder(this, this.videoEngine, this.voiceEngine);
      // The NetworkMonitor is created once and reused by later engines.
      if (NetworkMonitor.instance == null) {
         NetworkMonitor.instance = new NetworkMonitor(context);
      }

      NetworkMonitor.addListener(this);
      // The locks are held from construction until dispose releases them.
      this.updateWakeLocks(true);
      this.speakerController = new AudioRouteController(this.context, this);
      // The listener is only built here; joinChannel registers its sensor and leaveChannel
      // unregisters it.
      this.orientationListener = new RtcOrientationListener(this, context, this.handler);
   }
}
