/*
 * Stand-in for the IM SDK's public API type RequestCallback (not in the repository): what the app gets back from a future.
 */
package com.netease.nimlib.sdk;

public interface RequestCallback<T> {
    void onSuccess(T param);

    void onFailed(int code);

    void onException(Throwable exception);
}
