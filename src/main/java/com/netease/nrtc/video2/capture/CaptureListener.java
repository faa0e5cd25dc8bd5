/*
 * Receives capture lifecycle events: start, stop, coded errors, and text warnings and messages.
 */
package com.netease.nrtc.video2.capture;

public interface CaptureListener {

    void onCaptureError(int error);

    void onCaptureMessage(String message);

    void onCaptureStart();

    void onCaptureStop();

    void onCaptureWarning(String warning);
}
