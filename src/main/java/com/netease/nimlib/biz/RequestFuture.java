/*
 * The future of a sent request: its callback gets the result that the service's handler posts for
 * the answer, or the answer's code when it failed, whichever of the two comes first.
 */
package com.netease.nimlib.biz;

import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.RequestCallback;

public class RequestFuture<T> implements AbortableFuture<T> {
    private RequestCallback<T> callback;
    private Response response;
    private Object result;

    public RequestFuture(Request request) {
        request.future = this;
    }

    @Override
    public void setCallback(RequestCallback<T> callback) {
        this.callback = callback;
        deliver();
    }

    public void onResponse(Response response, Object result) {
        this.response = response;
        this.result = result;
        deliver();
    }

    @SuppressWarnings("unchecked")
    private void deliver() {
        if (callback == null || response == null) {
            return;
        }
        if (response.isSuccess()) {
            callback.onSuccess((T) result);
        } else {
            callback.onFailed(response.code);
        }
    }
}
