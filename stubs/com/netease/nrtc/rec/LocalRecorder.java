/*
 * Stand-in for the native local recorder (an MP4 muxer fed by the voice and video engines): no
 * muxer here. Starting makes sure the local video is rendered, which the recorder records, and
 * opens the recording file in the given folder; it warns when the folder's disk has less than
 * 50 MB left.
 */
package com.netease.nrtc.rec;

import com.netease.nrtc.video2.engine.VideoEngine;
import com.netease.nrtc.voice.VoiceEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class LocalRecorder {

    public interface Listener {
        void onRecordWarning(long available);
    }

    private static final long LOW_SPACE = 50L * 1024 * 1024;
    private final Listener listener;
    private final VideoEngine videoEngine;
    private FileOutputStream output;

    public LocalRecorder(Listener listener, VideoEngine videoEngine, VoiceEngine voiceEngine) {
        this.listener = listener;
        this.videoEngine = videoEngine;
    }

    public synchronized boolean start(String dir) {
        if (output != null) {
            return false;
        }
        File folder = new File(dir);
        try {
            output = new FileOutputStream(new File(folder, "local.mp4"));
        } catch (IOException e) {
            return false;
        }
        videoEngine.startRendering(videoEngine.localUid);
        if (folder.getUsableSpace() < LOW_SPACE) {
            listener.onRecordWarning(folder.getUsableSpace());
        }
        return true;
    }

    public synchronized void stop() {
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                // nothing was written through it
            }
            output = null;
        }
    }

    public synchronized boolean isRecording() {
        return output != null;
    }
}
