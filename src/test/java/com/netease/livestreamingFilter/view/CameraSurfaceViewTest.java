/*
 * Drives CameraSurfaceView through its renderer callback with no GL thread. It checks that the
 * camera starts previewing at 20 fps and that pausing and releasing ends the preview handler's
 * thread. The test holds para's monitor while it calls onSurfaceCreated and then waits on it, so a
 * notify on para when the camera is ready can't be missed. The elapsed-time check tells such a
 * notify apart from the 10-second timeout running out.
 */
package com.netease.livestreamingFilter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.view.WindowManager;

import com.netease.LSMediaCapture.MediaCapturePara;
import com.netease.LSMediaCapture.VideoCameraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraSurfaceViewTest {

    @Test
    public void startsCameraOnTextureReportsReadyAndStops() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CameraSurfaceView view = new CameraSurfaceView(context);
        VideoCameraManager cameraManager = new VideoCameraManager();
        MediaCapturePara para = new MediaCapturePara();
        view.setVideoCameraManager(cameraManager);
        view.setWindowManager((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        view.setMediaCapturePara(para);

        long start = System.currentTimeMillis();
        synchronized (para) {
            view.getRenderer().onSurfaceCreated(null, null); // the GL thread, once the surface is up
            // wait releases para's monitor, so the thread that notifies can take it.
            para.wait(10000);
        }
        assertTrue(System.currentTimeMillis() - start < 10000);
        Camera camera = cameraManager.getCamera();
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(20, camera.getParameters().getPreviewFrameRate());

        view.onPause();
        view.releaseHandlerThread();
        Thread thread = view.getPreviewHandler().getLooper().getThread();
        // The join is bounded at 5 seconds; isAlive then shows whether the looper thread really
        // ended.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
