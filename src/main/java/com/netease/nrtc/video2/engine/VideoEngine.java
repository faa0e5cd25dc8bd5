/*
 * Facade that routes video calls either to the local capture pipeline or to the remote renderer.
 * The constructor builds the capture side through CaptureFactory and creates a VideoRenderer,
 * giving both the same EngineListener. Per-user methods compare the uid with localUid: a match
 * acts on capture, and any other uid acts on the renderer for that user. localUid is public and
 * must be set for routing to work; until then it holds Java's default of zero, so uid 0 is treated
 * as local.
 */
package com.netease.nrtc.video2.engine;

import android.content.Context;
import android.view.SurfaceView;

import com.netease.nrtc.engine.EngineConfig;
import com.netease.nrtc.rec.RecordListener;
import com.netease.nrtc.trace.OrcTrace;
import com.netease.nrtc.video2.VideoRenderer;
import com.netease.nrtc.video2.media.CaptureFactory;
import com.netease.nrtc.video2.media.VideoSenderListener;

public final class VideoEngine implements RecordListener {

    /**
     * Local pipeline; it receives every call whose uid equals localUid, plus the global capture
     * settings.
     */
    public VideoSenderListener capture;

    /**
     * Handles remote users by uid, plus the global render settings.
     */
    public VideoRenderer renderer;

    public long localUid;

    public VideoEngine(Context context, EngineConfig config, EngineListener engineListener) {
        this.capture = null;
        this.renderer = null;
        this.capture = CaptureFactory.create(context, config, engineListener);
        this.renderer = new VideoRenderer(context, engineListener);
        OrcTrace.info("VideoEngine2", "video engine 2 create");
    }

    /**
     * Turns sending back on through the capture side; muteLocalVideo is its counterpart.
     */
    public final void unmuteLocalVideo() {
        this.capture.enableSending(true);
    }

    /**
     * Applies one quality level to both the local format and the renderer, unlike setCodec, which
     * targets one side.
     */
    public final void setQuality(int quality) {
        this.capture.setVideoFormat(quality);
        this.renderer.setQuality(quality);
    }

    @Override
    public final void startRendering(long uid) {
        this.capture.enableRendering(true);
    }

    /**
     * With localUid 1001, setCodec(1001, q) changes the local capture format, while setCodec(2002,
     * q) sets that remote user's quality.
     */
    public final void setCodec(long uid, int quality) {
        if (uid == this.localUid) {
            this.capture.setVideoFormat(quality);
        } else {
            this.renderer.setRemoteQuality(uid, quality);
        }
    }

    /**
     * The local uid binds the preview view; any other uid binds that user's remote render view.
     */
    public final void setRender(long uid, SurfaceView view) {
        if (uid == this.localUid) {
            this.capture.setPreviewView(view);
        } else {
            this.renderer.setRenderView(uid, view);
        }
    }

    public final void setRendering(boolean visible) {
        this.renderer.setRendering(visible);
    }

    public final void muteLocalVideo() {
        this.capture.enableSending(false);
    }

    /**
     * Only the renderer is called, so even a uid equal to localUid goes to it.
     */
    public final void stopReceive(long uid) {
        this.renderer.stopRemote(uid);
    }

    /**
     * The local uid sets the capture device orientation; other uids rotate that remote user's
     * video.
     */
    public final void setVideoRotation(long uid, int degree) {
        if (uid == this.localUid) {
            this.capture.setDeviceOrientation(degree);
        } else {
            this.renderer.setVideoRotation(uid, degree);
        }
    }

    public final void setMirror(boolean mirror) {
        this.capture.setMirror(mirror);
    }

    /**
     * The counterpart of startRender, with the same uid routing.
     */
    public final void stopRender(long uid) {
        if (uid == this.localUid) {
            this.capture.enableRendering(false);
        } else {
            this.renderer.closeRender(uid);
        }
    }

    public final void setRenderMode(long uid, int fillMode) {
        if (uid == this.localUid) {
            this.capture.setRenderMode(fillMode);
        } else {
            this.renderer.setRenderMode(uid, fillMode);
        }
    }

    /**
     * Pausing calls capture.stop, and unpausing calls renderer.resume.
     */
    public final void setPaused(boolean paused) {
        if (paused) {
            this.capture.stop();
        } else {
            this.renderer.resume();
        }
    }

    public final void startRender(long uid) {
        if (uid == this.localUid) {
            this.capture.enableRendering(true);
        } else {
            this.renderer.startRender(uid);
        }
    }

    /**
     * Unlike stopRender, this always goes to the renderer, even for the local uid.
     */
    public final void stopRemoteRendering(long uid) {
        this.renderer.closeRender(uid);
    }

    /**
     * Resets the renderer's state for this uid.
     */
    public final void deleteChannel(long uid) {
        this.renderer.resetRemote(uid);
    }

    // Opens the user's receive channel.
    public final void setDecoderProtocol(long uid, int version) {
        this.renderer.setDecoderProtocol(uid, version);
    }

    /**
     * The local uid sets the capture side's protocol; other uids make the same renderer call as
     * setDecoderProtocol.
     */
    public final void setProtocolVersion(long uid, int version) {
        if (uid == this.localUid) {
            this.capture.setProtocolVersion(version);
        } else {
            this.renderer.setDecoderProtocol(uid, version);
        }
    }

    public final void startReceive(long uid) {
        this.renderer.startReceive(uid);
    }

    /**
     * Applies a device-wide orientation to both sides, unlike setVideoRotation, which picks one
     * side by uid.
     */
    public final void setOrientation(int degree) {
        this.capture.setDeviceOrientation(degree);
        this.renderer.setOrientation(degree);
    }

    /**
     * Affects capture only, turning automatic cropping of local video on or off.
     */
    public final void setCropEnabled(boolean enabled) {
        this.capture.setAutoCrop(enabled);
    }

    public final void setRotateEnabled(boolean enabled) {
        this.renderer.setRotateEnabled(enabled);
    }

    /**
     * true refreshes the local codec through capture, and false refreshes the renderer's codec.
     */
    public final void onCodecModeChanged(boolean encoder) {
        if (encoder) {
            this.capture.refreshVideoCodec();
        } else {
            this.renderer.refreshCodec();
        }
    }
}
