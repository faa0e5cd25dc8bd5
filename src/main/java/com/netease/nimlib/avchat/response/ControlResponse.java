/*
 * Registers the service 4, command 8 reply as an EmptyResponse, so no body fields are parsed.
 */
package com.netease.nimlib.avchat.response;

import com.netease.nimlib.biz.response.ResponseId;
import com.netease.nimlib.biz.response.common.EmptyResponse;

@ResponseId(service = 4, command = "8")
public class ControlResponse extends EmptyResponse {
}
