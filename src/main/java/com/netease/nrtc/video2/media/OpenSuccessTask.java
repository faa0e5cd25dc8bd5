/*
 * Posted after capture reports its open state, and only a successful open has any effect. Under
 * stateLock it stores the capturer's camera id in encodeSession, or -1 when there is no capturer.
 * It then reports code 5 with "open success" if a callback is set.
 */
package com.netease.nrtc.video2.media;

final class OpenSuccessTask implements Runnable
{
    private SenderFrameCallback callback;
    private boolean success;

    OpenSuccessTask(SenderFrameCallback callback, boolean success)
    {
        this.callback = callback;
        this.success = success;
    }

    @Override
    public final void run()
    {
        if (success) {
            synchronized (callback.sender.stateLock) {
                callback.sender.encodeSession = callback.sender.capturer != null ? callback.sender.capturer.getCameraId() : -1;
            }
            if (callback.sender.callback != null) {
                callback.sender.callback.onError(callback.sender.callbackId,
                    5, "open success");
            }
        }
    }
}
