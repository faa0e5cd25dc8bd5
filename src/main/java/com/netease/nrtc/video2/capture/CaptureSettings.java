/*
 * Settings sink that accepts a device id and an enabled flag.
 */
package com.netease.nrtc.video2.capture;

public interface CaptureSettings {
    void setDeviceId(String deviceId);

    void setEnabled(boolean enabled);
}
