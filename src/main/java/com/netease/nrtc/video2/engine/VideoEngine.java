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

    public VideoSenderListener capture;

    public VideoRenderer renderer;

    public long localUid;

    public VideoEngine(Context context, EngineConfig config, EngineListener engineListener) {
        this.capture = null;
        this.renderer = null;
        this.capture = CaptureFactory.create(context, config, engineListener);
        this.renderer = new VideoRenderer(context, engineListener);
        OrcTrace.info("VideoEngine2", "video engine 2 create");
    }

    public final void startCapture() {
        this.capture.setCaptureEnabled(true);
    }

    public final void setQuality(int quality) {
        this.capture.setQuality(quality);
        this.renderer.setQuality(quality);
    }

    @Override
    public final void startRendering(long uid) {
        this.capture.startRendering(uid);
    }

    public final void setRemoteQuality(long uid, int quality) {
        this.renderer.setRemoteQuality(uid, quality);
    }

    public final void setRenderView(long uid, SurfaceView view) {
        if (uid == this.localUid) {
            this.capture.setRenderView(view);
        } else {
            this.renderer.setRenderView(uid, view);
        }
    }

    public final void setRendering(boolean visible) {
        this.renderer.setRendering(visible);
    }

    public final void stopCapture() {
        this.capture.setCaptureEnabled(false);
    }

    public final void stopRemote(long uid) {
        this.renderer.stopRemote(uid);
    }

    public final void setVideoRotation(long uid, int degree) {
        if (uid == this.localUid) {
            this.capture.setVideoRotation(degree);
        } else {
            this.renderer.setVideoRotation(uid, degree);
        }
    }

    public final void setMirror(boolean mirror) {
        this.capture.setMirror(mirror);
    }

    public final void closeRender(long uid) {
        if (uid == this.localUid) {
            this.capture.setRenderClosed(true);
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

    public final void setPaused(boolean paused) {
        if (paused) {
            this.capture.pause();
        } else {
            this.renderer.resume();
        }
    }

    public final void stopRemoteRender(long uid) {
        if (uid == this.localUid) {
            this.capture.setRenderClosed(false);
        } else {
            this.renderer.stopRemoteRender(uid);
        }
    }

    public final void stopRemoteRendering(long uid) {
        this.renderer.stopRemoteRendering(uid);
    }

    public final void resetRemote(long uid) {
        this.renderer.resetRemote(uid);
    }
}
