/*
 * Handles the answers and pushes of one service. postResponse hands a result to whoever waits on
 * the request that the answer belongs to.
 */
package com.netease.nimlib.biz.handler;

import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.biz.response.Response;

import java.io.Serializable;

public abstract class ResponseHandler {
    public abstract void onResponse(Response response);

    protected final Request getRequest(Response response) {
        return response.request;
    }

    protected final void postResponse(Response response, Serializable result) {
        Request request = getRequest(response);
        if (request != null && request.future != null) {
            request.future.onResponse(response, result);
        }
    }
}
