/*
 * Stand-in for the IM SDK's public API type AbortableFuture (not in the repository): a future of a longer operation.
 */
package com.netease.nimlib.sdk;

public interface AbortableFuture<T> extends InvocationFuture<T> {
}
