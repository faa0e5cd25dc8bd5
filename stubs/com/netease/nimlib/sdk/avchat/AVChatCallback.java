/*
 * Stand-in for the IM SDK's public API type AVChatCallback (not in the repository): the result of an AV-chat call.
 */
package com.netease.nimlib.sdk.avchat;

public interface AVChatCallback<T> {
    void onSuccess(T t);

    void onFailed(int code);

    void onException(Throwable exception);
}
