/*
 * The accounts of a session's channel, as the answer to a channel-list request.
 */
package com.netease.nimlib.rts;

import java.io.Serializable;
import java.util.List;

public class RTSAccountList implements Serializable {
    public final List<String> accounts;

    public RTSAccountList(List<String> accounts) {
        this.accounts = accounts;
    }
}
