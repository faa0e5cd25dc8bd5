/*
 * The rts files' name for the link that RequestSender keeps.
 */
package com.netease.nimlib.biz;

public final class BizManager {
    public static RequestSender getInstance() {
        return RequestSender.getInstance();
    }
}
