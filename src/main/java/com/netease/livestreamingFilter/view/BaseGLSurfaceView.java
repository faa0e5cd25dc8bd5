/*
 * A GLSurfaceView base whose two constructors pass straight to the platform view; each subclass
 * must accept the preview width and height through setPreviewSize.
 */
package com.netease.livestreamingFilter.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public abstract class BaseGLSurfaceView extends GLSurfaceView {

    public BaseGLSurfaceView(Context context) {
        super(context);
    }

    public BaseGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void setPreviewSize(int previewWidth, int previewHeight);
}
