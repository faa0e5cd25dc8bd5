/*
 * Stand-in for the IM SDK's public API type RTSData (not in the repository): a real-time session as the app sees it.
 */
package com.netease.nimlib.sdk.rts.model;

import java.io.Serializable;

public interface RTSData extends Serializable {
}
