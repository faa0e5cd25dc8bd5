package com.netease.nrtc.engine;

import android.view.SurfaceView;

/**
 * A member of the channel, the local user included, with the view its video is drawn on.
 */
final class RemoteUser {
    long uid;
    SurfaceView renderView;
    int protocolVersion;
}
