/*
 * Stand-in for the IM SDK's public API type InvocationFuture (not in the repository): the result of a call, handed to a callback.
 */
package com.netease.nimlib.sdk;

public interface InvocationFuture<T> {
    void setCallback(RequestCallback<T> callback);
}
