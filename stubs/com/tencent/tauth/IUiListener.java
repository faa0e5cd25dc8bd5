// Stand-in for the QQ sign-in SDK (a sign-in service that can't run here): the members the app calls.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
