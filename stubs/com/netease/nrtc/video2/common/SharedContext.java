/*
 * Stand-in for the EGL context the renderers share: there is no GL here, so there is nothing to
 * hold or release.
 */
package com.netease.nrtc.video2.common;

public final class SharedContext {
    private static final SharedContext instance = new SharedContext();

    public static SharedContext getInstance() {
        return instance;
    }

    public void release() {
    }
}
