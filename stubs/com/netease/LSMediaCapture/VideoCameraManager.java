/*
 * Stand-in for the live-streaming capture SDK's camera device manager (VideoCameraManager):
 * it hands on to android.hardware.Camera for the preview and its settings.
 */
package com.netease.LSMediaCapture;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;

public class VideoCameraManager {

    private Camera camera;

    public Camera getCamera() {
        return camera;
    }

    public void startPreview(SurfaceTexture texture) {
        camera = Camera.open();
        try {
            camera.setPreviewTexture(texture);
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.startPreview();
    }

    public int getCameraWidth() {
        return camera.getParameters().getPreviewSize().width;
    }

    public int getCameraHeight() {
        return camera.getParameters().getPreviewSize().height;
    }

    public void configureCapture(int width, int height, int rotation, int frameRate) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(width, height);
        parameters.setPreviewFrameRate(frameRate);
        camera.setParameters(parameters);
    }
}
