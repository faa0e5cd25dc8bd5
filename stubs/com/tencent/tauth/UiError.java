// Stand-in for the QQ sign-in SDK (a sign-in service that can't run here): the members the app calls.
package com.tencent.tauth;

public class UiError {
    public final String errorMessage;

    public UiError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
