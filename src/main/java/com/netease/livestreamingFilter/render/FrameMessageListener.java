/*
 * A callback that takes one Android Message per call.
 */
package com.netease.livestreamingFilter.render;

import android.os.Message;

public interface FrameMessageListener {
    void handleMessage(Message msg);
}
