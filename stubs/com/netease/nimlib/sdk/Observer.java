/*
 * Stand-in for the IM SDK's public API type Observer (not in the repository): receives what the SDK observes.
 */
package com.netease.nimlib.sdk;

public interface Observer<T> {
    void onEvent(T t);
}
