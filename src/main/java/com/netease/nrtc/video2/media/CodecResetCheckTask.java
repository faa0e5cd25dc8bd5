/*
 * Runnable that asks EngineUtils which encoder type suits the owner's context and encode size, and
 * marks the codec for re-registration when that differs from the current codecType.
 */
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
        if (EngineUtils.chooseEncoderType(this.sender.context, this.sender.encodeWidth, this.sender.encodeHeight) != this.sender.codecType) {
            // Only the flag is set here; when the types match, the flag is left as it was.
            this.sender.codecNeedsRegister = true;
            OrcTrace.info("VideoSender", "reset video codec");
        }
    }
}
