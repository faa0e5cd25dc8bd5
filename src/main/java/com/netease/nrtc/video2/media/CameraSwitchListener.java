/*
 * Receives camera-switch results from the capturer and re-posts them to the sender thread, a done
 * task for setEnabled and an error task for setDeviceId.
 */
package com.netease.nrtc.video2.media;

import com.netease.nrtc.video2.capture.CaptureSettings;

/**
 * 摄像头切换回调线程调度
 */
final class CameraSwitchListener implements CaptureSettings {
    CameraSwitchListener(CaptureFactory sender) {
        this.sender = sender;
    }

    final CaptureFactory sender;

    public final void setEnabled(boolean enabled) {
        sender.invoker.post(new CameraSwitchDoneTask(this, enabled));
    }

    public final void setDeviceId(String deviceId) {
        sender.invoker.post(new CameraSwitchErrorTask(this, deviceId));
    }
}
