/*
 * What a keep-calling notice gives: whether the callee has a client online.
 */
package com.netease.nimlib.avchat;

import java.io.Serializable;

public class KeepCallingResult implements Serializable {
    public final boolean online;

    public KeepCallingResult(boolean online) {
        this.online = online;
    }
}
