/*
 * Drives an RtcEngine against a NetEngine peer on channel 100. Dynamic proxies record every
 * callback of both sides as text, so tests wait for and match strings such as onUserJoined:2.
 * setUp registers a back camera at id 0 and a front camera at id 1 with Robolectric, and it points
 * the engine's log at a new temp directory. tearDown makes the peer leave before the engine leaves
 * and is disposed, then clears NetworkMonitor.instance. Tests that clean up on their own null the
 * field so tearDown does not repeat it.
 */
package com.netease.nrtc.engine;

import android.app.Application;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.engine.rawapi.RtcStatistic;
import com.netease.nrtc.net.NetEngine;
import com.netease.nrtc.net.net_config;
import com.netease.nrtc.util.network.NetworkMonitor;
import com.netease.nrtc.video2.VideoFrame;
import com.netease.nrtc.video2.packet.HeaderPacker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The engine's jobs on the in-process channel; user 1 is the engine, user 2 a peer on the channel. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RtcEngineTest {
    /**
     * A CopyOnWriteArrayList lets the test stream over the log while callbacks keep adding to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<String> peerEvents = new CopyOnWriteArrayList<>();
    private Application app;
    private File logDir;
    private RtcEngine engine;
    private NetEngine peer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The ids set which camera is back and which is front when the engine opens one.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        logDir = Files.createTempDirectory("nrtc").toFile();
        // The engine writes nrtc_engine.log into this directory, which createsAndDisposes reads.
        engine = new RtcEngine(app, recorder(IRtcEventHandler.class, events), logDir.getPath());
    }

    @After
    public void tearDown() {
        if (peer != null) {
            peer.leave();
        }
        if (engine != null) {
            engine.leaveChannel();
            engine.dispose();
        }
        // This static field would otherwise carry one test's monitor into the next.
        NetworkMonitor.instance = null;
    }

    @Test
    public void createsAndDisposes() throws Exception {
        // The log already holds the create success line straight after construction, before any
        // call.
        String log = new String(Files.readAllBytes(new File(logDir, "nrtc_engine.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("call method [voe#create] succeed"));
        engine.dispose();
        engine = null;
        log = new String(Files.readAllBytes(new File(logDir, "nrtc_engine.log").toPath()), StandardCharsets.UTF_8);
        // The log is read again after dispose, which must have written its closing line.
        assertTrue(log.contains("dispose done"));
    }

    @Test
    public void joinsAndLeaves() throws Exception {
        // The recorder writes the callback with its argument as onJoinedChannel:200.
        assertTrue(engine.joinChannel(config(1)));
        waitFor("joined", () -> has(events, "onJoinedChannel:200"));
        peer = peer();
        waitFor("call set up", () -> has(events, "onCallEstablished") && has(events, "onUserJoined:2"));
        // The field is nulled after leave so tearDown does not make the peer leave again.
        peer.leave();
        peer = null;
        waitFor("peer left", () -> has(events, "onUserLeave:2"));
        peer = peer();
        // has only matches a prefix, so counting the matches is what tells the rejoin apart from
        // the first join.
        waitFor("peer back", () -> events.stream().filter(e -> e.startsWith("onUserJoined:2")).count() == 2);
        engine.leaveChannel();
        // Leaving shows on both sides: the engine's own onLeaveChannel and the peer's
        // onUserLeave:1.
        waitFor("left", () -> has(events, "onLeaveChannel") && has(peerEvents, "onUserLeave:1"));
        engine.dispose();
        engine = null;
    }

    @Test
    public void joinsAfterARefusedConfig() throws Exception {
        RtcConfig bad = config(1);
        // Type 3 makes joinChannel throw. The join after it shows that the refused config left the
        // engine able to join.
        bad.rtc_type = 3;
        try {
            engine.joinChannel(bad);
            fail("a call type of 3 is refused");
        } catch (IllegalArgumentException expected) {
        }
        assertTrue(engine.joinChannel(config(1)));
    }

    @Test
    public void aUserOfTheLastCallHasNoViewInTheNext() throws Exception {
        inCall();
        assertNotNull(engine.getSurfaceRender(2));
        peer.leave();
        peer = null;
        engine.leaveChannel();
        waitFor("left", () -> has(events, "onLeaveChannel"));
        assertTrue(engine.joinChannel(config(1)));
        // The view made for uid 2 in the first call is gone after leaving and joining again.
        assertNull(engine.getSurfaceRender(2));
    }

    @Test
    public void mutesLocalAndRemoteStreams() throws Exception {
        inCall();
        assertTrue(engine.muteLocalAudioStream(true));
        assertTrue(engine.localAudioStreamMuted());
        assertTrue(engine.muteLocalVideoStream(true));
        assertTrue(engine.localVideoStreamMuted());
        // Local muting reaches the peer as an nrtc_sync notify, which the peer's recorder writes
        // with the arguments 4:true:false.
        waitFor("peer told", () -> has(peerEvents, "onNotify:nrtc_sync:4:true:false"));
        engine.muteLocalAudioStream(false);
        engine.muteLocalVideoStream(false);
        assertFalse(engine.localAudioStreamMuted() || engine.localVideoStreamMuted());

        // Remote mute flags are kept per uid and start out unmuted.
        assertFalse(engine.remoteAudioStreamMuted(2) || engine.remoteVideoStreamMuted(2));
        engine.muteRemoteAudioStream(2, true);
        engine.muteRemoteVideoStream(2, true);
        assertTrue(engine.remoteAudioStreamMuted(2) && engine.remoteVideoStreamMuted(2));
        engine.muteRemoteAudioStream(2, false);
        engine.muteRemoteVideoStream(2, false);
        assertFalse(engine.remoteAudioStreamMuted(2) || engine.remoteVideoStreamMuted(2));
    }

    @Test
    public void rendersLocalPreviewAndRemoteVideo() throws Exception {
        inCall();
        // uid 1 gives the local preview's view and uid 2 the peer's, and the two must be different
        // views.
        SurfaceView local = engine.getSurfaceRender(1);
        SurfaceView remote = engine.getSurfaceRender(2);
        assertNotNull(local);
        assertNotSame(local, remote);
        // A first local frame and a video packet reaching the peer show that the camera is
        // capturing and sending.
        waitFor("local preview", () -> has(events, "onFirstVideoFrameAvailable:1") && has(peerEvents, "onVideoPacket"));
        // Sends the packet built by packet(): 24 header bytes plus 16*16*3/2 = 384 data bytes, 408
        // in all.
        peer.sendVideo(packet(), 24 + 16 * 16 * 3 / 2, 2);
        waitFor("remote frame", () -> has(events, "onFirstVideoFrameAvailable:2"));
        // switchRender swaps which view each uid renders to, so the two views trade places.
        engine.switchRender(1, 2);
        assertSame(remote, engine.getSurfaceRender(1));
        assertSame(local, engine.getSurfaceRender(2));
    }

    @Test
    public void switchesCameraRoleSpeakerAndMode() throws Exception {
        inCall();
        // The front camera is the one in use once the camera has opened.
        waitFor("front camera open", () -> engine.frontCameraIsUsing());
        engine.switchCamera();
        // The switch is awaited both through frontCameraIsUsing and through the device event the
        // engine reports.
        waitFor("back camera", () -> !engine.frontCameraIsUsing() && has(events, "onDeviceEvent:1110:false"));
        engine.setSpeaker(false);
        assertFalse(engine.speakerEnabled());
        engine.setSpeaker(true);
        assertTrue(engine.speakerEnabled());
        assertTrue(engine.switchToAudioMode());
        // getRtcMode gives 1 after audio mode and 2 after video mode; each switch reaches the peer
        // as a notify ending in that number.
        assertEquals(1, engine.getRtcMode());
        assertTrue(engine.switchToVideoMode());
        assertEquals(2, engine.getRtcMode());
        waitFor("peer told of modes", () -> has(peerEvents, "onNotify:nrtc_sync:5:false:true:1") && has(peerEvents, "onNotify:nrtc_sync:5:false:true:2"));
        engine.leaveChannel();

        // Set between calls, before the next join, which then reports a second onCallEstablished.
        RtcParameters multi = new RtcParameters();
        multi.setObject("key_session_multi_mode", true);
        engine.setParameters(multi);
        assertTrue(engine.joinChannel(config(1)));
        waitFor("multi call", () -> events.stream().filter(e -> e.equals("onCallEstablished")).count() == 2);
        // In this call the engine starts in role 1, where muting the local audio returns false;
        // after setRole(0) the same call returns true.
        assertEquals(1, engine.getRole());
        assertFalse(engine.muteLocalAudioStream(true));
        assertTrue(engine.setRole(0));
        assertTrue(engine.muteLocalAudioStream(true));
        assertTrue(engine.setRole(1));
        assertEquals(1, engine.getRole());
    }

    @Test
    public void recordsLocallyAndTakesSnapshot() throws Exception {
        // Grants the storage permission to the shadow application before any recording starts.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        inCall();
        assertTrue(engine.startLocalRecording());
        assertTrue(engine.isLocalRecording());
        engine.stopLocalRecording();
        assertFalse(engine.isLocalRecording());
        // Starting and stopping the recording each reach the peer as an nrtc_sync notify, ending
        // in :true and :false.
        waitFor("peer told", () -> has(peerEvents, "onNotify:nrtc_sync:0:false:true:2:true") && has(peerEvents, "onNotify:nrtc_sync:0:false:true:2:false"));
        // The recorder writes the String[] argument as [..]; one entry must name local.mp4, and
        // the last argument must be 0.
        waitFor("record end", () -> events.stream().anyMatch(e -> e.startsWith("onLocalRecordEnd:[") && e.contains("local.mp4") && e.endsWith(":0")));
        waitFor("preview", () -> has(events, "onFirstVideoFrameAvailable:1"));
        assertTrue(engine.takeSnapshot(1));
        waitFor("snapshot", () -> has(events, "onTakeSnapshotResult:1:true"));
        String result = events.stream().filter(e -> e.startsWith("onTakeSnapshotResult")).findFirst().get();
        // The snapshot path is the text after the last colon of the recorded result, and the file
        // there must not be empty.
        assertTrue(new File(result.substring(result.lastIndexOf(':') + 1)).length() > 0);
    }

    @Test
    public void setsParametersBitratesAndCommandsAndCountsTraffic() throws Exception {
        RtcParameters parameters = new RtcParameters();
        parameters.setObject("key_video_quality", 2);
        parameters.setObject("key_video_fps_reported", true);
        engine.setParameters(parameters);
        // Read back before joining; key_video_encoder_mode was never set, so its default value
        // shows.
        RtcParameters read = engine.getParameters(null);
        assertEquals(2, read.getObject("key_video_quality"));
        assertEquals(true, read.getObject("key_video_fps_reported"));
        assertEquals("media_codec_software", read.getObject("key_video_encoder_mode"));

        inCall();
        try {
            // The same parameters throw once the engine is in a call.
            engine.setParameters(parameters);
            fail("key_video_quality is not a runtime parameter");
        } catch (IllegalArgumentException expected) {
        }
        // Both bitrate setters return 0 while the call runs.
        assertEquals(0, engine.setVideoBitrate(300000));
        assertEquals(0, engine.setVoiceBitrate(20000));
        engine.sendCommand("hello", 2);
        waitFor("command", () -> has(peerEvents, "onNotify:hello:1"));
        waitFor("voice out", () -> has(peerEvents, "onVoicePacket"));
        peer.sendAudio(new byte[40], 40, 111);
        // There is no statistic during the call. leaveChannel fills it in, and its RX of 40 counts
        // the one 40-byte audio packet the peer sent.
        assertNull(engine.getStatistic());
        engine.leaveChannel();
        RtcStatistic statistic = engine.getStatistic();
        assertTrue(statistic.trafficStat.TX > 0);
        assertEquals(40, statistic.trafficStat.RX);
        // Receive stats are keyed by the sender's uid as a Long, here 2L.
        assertTrue(statistic.voEStatRXMap.containsKey(2L));
    }

    /**
     * Returns once the engine has seen the peer join, and leaves the peer in the field for the
     * test and for tearDown.
     */
    private void inCall() throws Exception {
        assertTrue(engine.joinChannel(config(1)));
        peer = peer();
        waitFor("call set up", () -> has(events, "onUserJoined:2"));
    }

    /**
     * Every call here uses type 2, uid as given and channel 100. The relay host is under the
     * reserved .invalid domain, so it can never resolve.
     */
    private static RtcConfig config(long uid) {
        RtcConfig config = new RtcConfig();
        config.rtc_type = 2;
        config.user_id = uid;
        config.channel = 100;
        config.turn = Collections.singletonList(Collections.singletonList("relay.invalid:3478"));
        config.encrypt_token = "";
        return config;
    }

    private NetEngine peer() {
        // The peer's listener calls go to peerEvents, apart from the engine's own log.
        NetEngine peer = new NetEngine(recorder(NetEngine.Listener.class, peerEvents));
        net_config config = new net_config();
        // The id and channel are strings here but match uid 2 and channel 100 on the engine's
        // side.
        config.id = "2";
        config.channel = "100";
        config.turnip = "relay.invalid:3478";
        config.audio_parameter = 4526;
        config.video_parameter = 5;
        config.video_resolution = 6;
        assertTrue(peer.join(config));
        return peer;
    }

    // a 16x16 key frame in the protocol 2 layout
    private static byte[] packet() {
        VideoFrame frame = new VideoFrame();
        frame.width = 16;
        frame.height = 16;
        frame.frameType = 1;
        // 16*16*3/2 = 384 bytes; the packet is 24 bytes longer, leaving room for the header that
        // packHeader writes.
        frame.dataLength = 16 * 16 * 3 / 2;
        frame.data = new byte[frame.dataLength];
        byte[] packet = new byte[frame.dataLength + 24];
        HeaderPacker.packHeader(frame, packet, 2);
        return packet;
    }

    /**
     * A prefix match, so onUserJoined:2 also matches a call recorded with more arguments after the
     * 2.
     */
    private static boolean has(List<String> log, String prefix) {
        return log.stream().anyMatch(e -> e.startsWith(prefix));
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds. Each runs the main-looper tasks due within 20 ms of looper time, then
        // sleeps 10 ms of real time, so the wait is at least five seconds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // The last check carries the label, so a timeout says what was awaited.
        assertTrue(what, condition.getAsBoolean());
    }

    // records each call as name:arg:arg, with short byte arrays as text
    @SuppressWarnings("unchecked")
    private static <T> T recorder(Class<T> type, List<String> log) {
        // Object methods get fixed answers so the proxy can be compared and hashed: equals by
        // identity, hashCode 0, toString "recorder". Every other call returns null, so a recorded
        // interface method with a primitive return type would fail when the null is unboxed.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "recorder";
            }
            StringBuilder call = new StringBuilder(method.getName());
            for (Object arg : args == null ? new Object[0] : args) {
                // Byte arrays under 100 bytes are decoded as UTF-8 and longer ones are written as
                // video, so a 40-byte audio packet shows as text and a 408-byte video packet as
                // video.
                call.append(':').append(arg instanceof byte[] ? ((byte[]) arg).length < 100 ? new String((byte[]) arg, StandardCharsets.UTF_8) : "video"
                        : arg instanceof String[] ? java.util.Arrays.toString((String[]) arg) : arg);
            }
            log.add(call.toString());
            return null;
        });
    }
}
