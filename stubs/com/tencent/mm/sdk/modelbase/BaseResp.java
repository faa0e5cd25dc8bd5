// Stand-in for the WeChat SDK (sign-in and pay services that can't run here): the members the app calls.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
    public String openId;
}
