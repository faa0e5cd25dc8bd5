/*
 * Base type for camera capture sources. create maps a device id string to a legacy Camera index by
 * comparing the string with EngineUtils.getCameraInfoString for each index in turn. It returns a
 * Camera1Capturer for the first matching index, or null when nothing matches.
 */
package com.netease.nrtc.video2.capture;

import android.content.Context;
import android.hardware.Camera;
import android.text.TextUtils;

import com.netease.nrtc.engine.EngineUtils;
import com.netease.nrtc.video2.capture.sort.Camera1Capturer;

public abstract class CameraCapturer {
    public static CameraCapturer create(String deviceId, CaptureListener listener) {
        int index;
        // An empty id, or a device with no cameras, skips the search and yields null.
        if (TextUtils.isEmpty(deviceId) || Camera.getNumberOfCameras() == 0) {
            index = -1;
        } else {
            boolean found = false;
            index = 0;
            while (index < Camera.getNumberOfCameras()) {
                if (deviceId.equals(EngineUtils.getCameraInfoString(index))) {
                    found = true;
                    break;
                }
                index++;
            }
            // -1 marks that nothing matched; for example, with two cameras and an unknown id the
            // loop exits at index 2 and create returns null.
            if (!found) {
                index = -1;
            }
        }
        if (index == -1) {
            return null;
        } else {
            return new Camera1Capturer(index, listener);
        }
    }

    public abstract void awaitStop() throws InterruptedException;

    public abstract int getCameraId();

    public abstract void release();

    public abstract void setListener(CaptureSettings captureSettings);

    public abstract int start(Context context, CaptureThread captureThread, int width, int height, int frameRate, CaptureFrameListener frameListener);
}
