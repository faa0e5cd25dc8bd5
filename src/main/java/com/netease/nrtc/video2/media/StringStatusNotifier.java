package com.netease.nrtc.video2.media;

final class StringStatusNotifier implements Runnable {
    private CaptureFactory owner;
    private String message;
    StringStatusNotifier(CaptureFactory owner, String message) {
        this.owner = owner;
        this.message = message;
    }
    @Override
    public final void run() {
        if (this.owner.listener != null) {
            this.owner.listener.onEvent(this.owner.channelId, 23, this.message);
        }
    }
}
