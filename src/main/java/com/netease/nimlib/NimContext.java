/*
 * The application context the SDK broadcasts with and keeps its files in; set once at the start.
 */
package com.netease.nimlib;

import android.content.Context;

public final class NimContext {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        NimContext.context = context;
    }
}
