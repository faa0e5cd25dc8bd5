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
                callback.sender.opened = callback.sender.sessionControl.isOpened();
            }
            if (callback.sender.engineListener != null) {
                callback.sender.engineListener.onError(callback.sender.channelId,
                    5, "open success");
            }
        }
    }
}
