// Stand-in for the WeChat SDK (sign-in and pay services that can't run here): the members the app calls.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
