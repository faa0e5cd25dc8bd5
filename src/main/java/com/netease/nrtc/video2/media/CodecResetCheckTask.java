package com.netease.nrtc.video2.media;

import com.netease.nrtc.engine.EngineUtils;
import com.netease.nrtc.trace.OrcTrace;

final class CodecResetCheckTask implements Runnable {
    private CaptureFactory sender;

    CodecResetCheckTask(CaptureFactory captureFactory) {
        this.sender = captureFactory;
    }

    @Override
    public final void run() {
        if (EngineUtils.chooseEncoderType(this.sender.context, this.sender.width, this.sender.height) != this.sender.encoderType) {
            CaptureFactory.resetCodec(this.sender, true);
            OrcTrace.info("VideoSender", "reset video codec");
        }
    }
}
