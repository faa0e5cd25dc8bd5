/*
 * Stand-in for the live-streaming filter SDK's GL renderer (FilterRenderer). It draws no filters:
 * when the GL surface comes up it makes the camera texture and hands it to the preview view, and
 * on each frame it latches the newest camera image.
 */
package com.netease.livestreamingFilter.render;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.netease.livestreamingFilter.view.CameraSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FilterRenderer implements GLSurfaceView.Renderer {

    private final CameraSurfaceView view;
    private SurfaceTexture surfaceTexture;

    public FilterRenderer(CameraSurfaceView view) {
        this.view = view;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        surfaceTexture = new SurfaceTexture(textures[0]);
        view.getPreviewHandler().obtainMessage(CameraSurfaceView.PreviewHandler.MSG_SET_TEXTURE, surfaceTexture).sendToTarget();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (surfaceTexture != null) {
            surfaceTexture.updateTexImage();
        }
    }

    // No filters are drawn here, so the log level and the filter settings are taken and dropped.
    public void setLogLevel(int logLevel) {
    }

    public void setFilter(int filter) {
    }

    public void setFilterIntensity(int intensity) {
    }

    public void resume() {
    }

    public void release() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }
}
