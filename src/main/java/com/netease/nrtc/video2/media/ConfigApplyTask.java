/*
 * Runnable that pushes the video section of the current CodecConfigManager config into the owner
 * through applyVideoConfig.
 */
package com.netease.nrtc.video2.media;

import com.netease.nrtc.util.config.CodecConfigManager;

final class ConfigApplyTask implements Runnable {
    private CaptureFactory owner;
    private boolean forceConfig;
    private boolean restartOnChange;

    ConfigApplyTask(CaptureFactory owner, boolean forceConfig, boolean restartOnChange) {
        this.owner = owner;
        this.forceConfig = forceConfig;
        this.restartOnChange = restartOnChange;
    }

    @Override
    public final void run() {
        // Either flag alone is enough to apply the config; with both false the task does nothing.
        if (this.forceConfig || this.restartOnChange) {
            this.owner.applyVideoConfig(CodecConfigManager.getInstance().getConfig().videoConfig);
        }
    }
}
